/*
 * Loads event images into ImageViews through Coil's singleton loader with a shared fixed-size
 * caching setup.
 */
package pl.bralavel.events

import android.net.Uri
import android.view.View
import android.widget.ImageView
import coil3.SingletonImageLoader
import coil3.request.CachePolicy
import coil3.request.Disposable
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.target
import coil3.size.Precision
import coil3.size.Scale

fun loadEventImage(image: ImageView, url: String?): Disposable? {
    // A fresh token in the view's tag marks the latest load, so the error listener hides the view
    // only if no newer load has replaced the token.
    val token = Any()
    image.tag = token
    // Blank URLs and schemes other than http or https clear and hide the view without making any
    // request.
    if (url.isNullOrBlank() || Uri.parse(url).scheme !in listOf("https", "http")) {
        image.setImageDrawable(null)
        image.visibility = View.GONE
        return null
    }
    image.visibility = View.VISIBLE
    return SingletonImageLoader.get(image.context).enqueue(ImageRequest.Builder(image.context).data(url).target(image).eventCardImage(url).listener(onError = { _, _ ->
        if (image.tag === token) image.visibility = View.GONE
    }).build())
}

/**
 * Requests are capped at 900x900 and cached under the URL itself, so the same URL reuses one entry
 * across views and serves as its own placeholder.
 */
fun ImageRequest.Builder.eventCardImage(url: String): ImageRequest.Builder = apply {
    data(url)
    size(900, 900)
    scale(Scale.FIT)
    precision(Precision.INEXACT)
    memoryCachePolicy(CachePolicy.ENABLED)
    diskCachePolicy(CachePolicy.ENABLED)
    memoryCacheKey(url)
    placeholderMemoryCacheKey(url)
    crossfade(false)
}

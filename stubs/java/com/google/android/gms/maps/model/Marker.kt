// Stands in for the Google Maps marker and its options. A tap hits the icon bitmap's rectangle,
// placed by the anchor (fractions of the bitmap) at the projected position.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection

class MarkerOptions {
    internal var position = LatLng(0.0, 0.0)
    internal var title: String? = null
    internal var snippet: String? = null
    internal var icon: BitmapDescriptor? = null
    internal var anchorU = 0.5f
    internal var anchorV = 1f

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
}

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position = options.position
    var zIndex = 0f
    var isVisible = true
    var title = options.title
        private set
    var snippet = options.snippet
        private set
    var icon = options.icon
        private set
    var anchorU = options.anchorU
        private set
    var anchorV = options.anchorV
        private set

    fun setTitle(title: String?) { this.title = title }
    fun setSnippet(snippet: String?) { this.snippet = snippet }
    fun setIcon(icon: BitmapDescriptor?) { this.icon = icon }
    fun setAnchor(u: Float, v: Float) { anchorU = u; anchorV = v }

    fun remove() { map.markerList.remove(this) }

    internal fun contains(projection: Projection, x: Float, y: Float): Boolean {
        // A marker with no icon is never hit here, unlike Google Maps, which draws a default pin
        // for it that takes taps.
        val bitmap = icon?.bitmap ?: return false
        val point = projection.toScreenLocation(position)
        val left = point.x - anchorU * bitmap.width
        val top = point.y - anchorV * bitmap.height
        return x >= left && x < left + bitmap.width && y >= top && y < top + bitmap.height
    }
}

// Stands in for the dev.fenlario web view: a WebView with JavaScript and DOM storage enabled.
package dev.fenlario.core.turbo.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
class FenlarioWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}

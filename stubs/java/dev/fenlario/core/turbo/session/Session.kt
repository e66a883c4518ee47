// Stands in for the dev.fenlario web session: one web view shared by a navigator's destinations.
// A visit loads its location and reports to its callback: started at once, then cold boot (first
// page of the session), rendered and completed when the web view finishes the page.
package dev.fenlario.core.turbo.session

import android.content.Context
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import dev.fenlario.core.turbo.visit.Visit
import dev.fenlario.core.turbo.webview.FenlarioWebView
import java.util.UUID

interface SessionCallback {
    fun visitLocationStarted(location: String)
    fun onVisitRendered(location: String)
    fun onVisitCompleted(location: String, completedOffline: Boolean)
    fun onColdBootPageCompleted(location: String)
    fun onReceivedError(errorCode: Int)
    fun onRenderProcessGone()
}

class Session(private val context: Context) {
    private val client = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            val visit = currentVisit
            if (view !== webView || visit == null || loaded) return
            loaded = true
            val callback = visit.callback
            if (!isReady) {
                isReady = true
                callback?.onColdBootPageCompleted(visit.location)
            }
            callback?.onVisitRendered(visit.location)
            callback?.onVisitCompleted(visit.location, visit.completedOffline)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (view === webView && request.isForMainFrame) currentVisit?.callback?.onReceivedError(error.errorCode)
        }

        // The dead web view is dropped for a fresh one; the next visit cold boots again.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            if (view !== webView) return true
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
            webView = newWebView()
            isRenderProcessGone = true
            isReady = false
            loaded = false
            currentVisit?.callback?.onRenderProcessGone()
            return true
        }
    }

    var webView = newWebView()
        private set
    var currentVisit: Visit? = null
        private set
    var isReady = false
        private set
    var isRenderProcessGone = false
        private set
    // Whether the current visit's page has finished loading.
    private var loaded = false

    fun visit(visit: Visit) {
        val started = visit.copy(identifier = visit.identifier.ifEmpty { UUID.randomUUID().toString() })
        currentVisit = started
        loaded = false
        isRenderProcessGone = false
        // Loading the location again is also how a reload visit reloads it.
        webView.loadUrl(started.location)
        started.callback?.visitLocationStarted(started.location)
    }

    // Hands the current visit to callback and reports it again, if its page is still loaded.
    fun restoreCurrentVisit(callback: SessionCallback): Boolean {
        val visit = currentVisit ?: return false
        if (!loaded) return false
        currentVisit = visit.copy(callback = callback)
        callback.visitLocationStarted(visit.location)
        callback.onVisitRendered(visit.location)
        callback.onVisitCompleted(visit.location, visit.completedOffline)
        return true
    }

    fun removeCallback(callback: SessionCallback) {
        val visit = currentVisit ?: return
        if (visit.callback === callback) currentVisit = visit.copy(callback = null)
    }

    private fun newWebView(): FenlarioWebView = FenlarioWebView(context).apply { webViewClient = client }
}

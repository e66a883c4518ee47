// Stands in for the dev.fenlario web destination: shows the navigator's shared web view in its
// fenlario_webView_container from start until stop or until another destination takes over,
// visits its location there, and forwards the session's reports to its hooks.
package dev.fenlario.navigation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dev.fenlario.core.turbo.session.SessionCallback
import dev.fenlario.core.turbo.visit.Visit
import dev.fenlario.core.turbo.visit.VisitAction
import dev.fenlario.core.turbo.visit.VisitOptions
import dev.fenlario.core.turbo.visit.VisitProposal
import dev.fenlario.core.turbo.webview.FenlarioWebView
import dev.fenlario.navigation.R
import dev.fenlario.navigation.navigator.ARG_ACTION
import dev.fenlario.navigation.navigator.ARG_LOCATION
import dev.fenlario.navigation.routing.Router

open class FenlarioWebFragment : FenlarioFragment(), SessionCallback {
    open val location: String
        get() = requireNotNull(requireArguments().getString(ARG_LOCATION))

    val fenlarioView: View?
        get() = view?.findViewById(R.id.fenlario_view)

    private val webViewContainer: SwipeRefreshLayout?
        get() = view?.findViewById(R.id.fenlario_webView_container)

    private val errorRefresh: SwipeRefreshLayout?
        get() = view?.findViewById(R.id.fenlario_error_refresh)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fenlario_fragment_web, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webViewContainer?.setOnRefreshListener { refresh(displayProgress = true) }
        errorRefresh?.setOnRefreshListener { refresh(displayProgress = true) }
    }

    override fun onStart() {
        super.onStart()
        attachWebView()
    }

    // A stopped destination gives the web view up, so a destination uncovered by Back finds it free.
    override fun onStop() {
        detachWebView()
        super.onStop()
    }

    override fun onBeforeNavigation() {
        super.onBeforeNavigation()
        detachWebView()
    }

    open fun customRouteDecision(proposal: VisitProposal): Router.Decision? = Router.Decision.NAVIGATE

    open fun onWebViewAttached(webView: FenlarioWebView) {}

    open fun onWebViewDetached(webView: FenlarioWebView) {}

    open fun onVisitStarted(location: String) {}

    open fun refresh(displayProgress: Boolean) {
        webViewContainer?.isRefreshing = displayProgress
        visit(reload = true)
    }

    override fun visitLocationStarted(location: String) {
        errorRefresh?.isRefreshing = false
        errorRefresh?.isVisible = false
        onVisitStarted(location)
    }

    override fun onVisitRendered(location: String) {}

    override fun onVisitCompleted(location: String, completedOffline: Boolean) {
        webViewContainer?.isRefreshing = false
    }

    override fun onColdBootPageCompleted(location: String) {}

    override fun onReceivedError(errorCode: Int) {
        webViewContainer?.isRefreshing = false
        errorRefresh?.isVisible = true
    }

    override fun onRenderProcessGone() {
        navigator.route(location, VisitOptions(action = VisitAction.REPLACE))
    }

    // Moves the session's web view into this destination's container (it may already be there) and
    // visits the location unless the session's current visit is this destination's.
    internal fun attachWebView() {
        val container = webViewContainer ?: return
        val session = navigator.session
        val webView = session.webView
        if (webView.parent === container) return
        (webView.parent as? ViewGroup)?.removeView(webView)
        container.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        onWebViewAttached(webView)
        if (session.currentVisit?.destinationIdentifier != hashCode()) visit(reload = false)
    }

    private fun detachWebView() {
        val container = webViewContainer ?: return
        val webView = navigator.session.webView
        if (webView.parent !== container) return
        container.removeView(webView)
        onWebViewDetached(webView)
    }

    private fun visit(reload: Boolean) {
        val action = VisitAction.valueOf(requireArguments().getString(ARG_ACTION) ?: VisitAction.ADVANCE.name)
        navigator.session.visit(
            Visit(
                location = location,
                destinationIdentifier = hashCode(),
                restoreWithCachedSnapshot = false,
                reload = reload,
                callback = this,
                identifier = "",
                completedOffline = false,
                options = VisitOptions(action),
            ),
        )
    }
}

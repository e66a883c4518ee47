package pl.bralavel.events

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat
import dev.fenlario.core.turbo.config.context
import dev.fenlario.core.turbo.config.presentation
import dev.fenlario.core.turbo.nav.Presentation
import dev.fenlario.core.turbo.nav.PresentationContext
import dev.fenlario.core.turbo.visit.VisitAction
import dev.fenlario.core.turbo.visit.VisitOptions
import dev.fenlario.core.turbo.visit.VisitProposal
import dev.fenlario.core.turbo.webview.FenlarioWebView
import dev.fenlario.navigation.destinations.FenlarioDestinationDeepLink
import dev.fenlario.navigation.fragments.FenlarioWebFragment
import dev.fenlario.navigation.routing.Router
import java.net.URI

@FenlarioDestinationDeepLink(uri = "fenlario://fragment/web")
open class InsetWebFragment : FenlarioWebFragment() {
    // Leaving the activation page for the main events group replaces it instead of stacking on top
    override fun customRouteDecision(proposal: VisitProposal): Router.Decision? {
        // An unparseable location yields null and disables the rule below.
        val uri = runCatching { URI(location) }.getOrNull()
        val groups = NavigationGroups(navigator.configuration.startLocation)
        if (
            proposal.options.action == VisitAction.ADVANCE &&
            proposal.properties.context == PresentationContext.DEFAULT &&
            proposal.properties.presentation == Presentation.DEFAULT &&
            uri != null &&
            uri.rawPath in listOf("/native/activation/new", "/native/activation/new/") &&
            groups.group(uri.resolve("/").toString()) == "events-main" &&
            groups.group(proposal.location) == "events-main"
        ) {
            // Re-routes as a replace, keeping the proposal's bundle; CANCEL drops the original
            // push.
            navigator.route(
                proposal.location,
                options = proposal.options.copy(action = VisitAction.REPLACE),
                bundle = proposal.bundle,
            )
            return Router.Decision.CANCEL
        }

        return super.customRouteDecision(proposal)
    }

    private var attachedWebView: FenlarioWebView? = null
    private var topCssPx: Float? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyWebInsets(view, false) { topCssPx ->
            this.topCssPx = topCssPx
            sendWebInsets("insets")
        }
    }

    override fun onWebViewAttached(webView: FenlarioWebView) {
        super.onWebViewAttached(webView)
        attachedWebView = webView
        // Asks for a fresh inset pass so the newly attached web view receives the current top
        // inset.
        view?.let(ViewCompat::requestApplyInsets)
        sendWebInsets("webViewAttached")
    }

    override fun onWebViewDetached(webView: FenlarioWebView) {
        // Cleared before super so no inset script targets the detached web view.
        attachedWebView = null
        super.onWebViewDetached(webView)
    }

    override fun onColdBootPageCompleted(location: String) {
        super.onColdBootPageCompleted(location)
        sendWebInsets("coldBootPageCompleted")
    }

    override fun onVisitRendered(location: String) {
        super.onVisitRendered(location)
        // Resent at each load stage so a newly rendered page also receives the inset.
        sendWebInsets("visitRendered")
    }

    override fun onVisitCompleted(location: String, completedOffline: Boolean) {
        super.onVisitCompleted(location, completedOffline)
        sendWebInsets("visitCompleted")
    }

    override fun onDestroyView() {
        attachedWebView = null
        topCssPx = null
        super.onDestroyView()
    }

    private fun sendWebInsets(source: String) {
        // Nothing is sent until both a web view is attached and an inset is known.
        val webView = attachedWebView ?: return
        val topCssPx = this.topCssPx ?: return

        webView.evaluateJavascript(statusBarInsetScript(topCssPx)) { result ->
            if (result == null || result == "null") {
                Log.w("WebInsets", "CSS inset update returned no result: source=$source")
            }
        }
    }
}

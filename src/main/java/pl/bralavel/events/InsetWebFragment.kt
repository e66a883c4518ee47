/*
 * Hosts web destinations that keep page content clear of the status bar and display cutout, and
 * that replace an activation page instead of stacking on it when leaving it within the events-main
 * group. On view creation the root view gets left and right inset padding, and the top inset is
 * converted to CSS pixels and stored. Each web view attach, cold boot, render and completed visit
 * then pushes that value into the page as a CSS variable through evaluateJavascript. The top-level
 * helpers compute the CSS value, build the script and install the inset listener.
 */
package pl.bralavel.events

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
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
        // A location that is not a valid URI yields null, which disables the rule below.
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
            // Re-routes the same location, options and bundle with the action changed to REPLACE,
            // then cancels the original proposal.
            navigator.route(
                proposal.location,
                options = proposal.options.copy(action = VisitAction.REPLACE),
                bundle = proposal.bundle,
            )
            return Router.Decision.CANCEL
        }

        return super.customRouteDecision(proposal)
    }

    /**
     * Null while detached or after the view is destroyed, which makes sendWebInsets a no-op.
     */
    private var attachedWebView: FenlarioWebView? = null
    /**
     * Top inset in CSS pixels; null until the first inset dispatch.
     */
    private var topCssPx: Float? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // padTop false leaves the top to the page, which gets the value as a CSS variable; left
        // and right padding are still applied.
        applyWebInsets(view, false) { topCssPx ->
            this.topCssPx = topCssPx
            sendWebInsets("insets")
        }
    }

    override fun onWebViewAttached(webView: FenlarioWebView) {
        super.onWebViewAttached(webView)
        attachedWebView = webView
        // Requests a fresh inset pass so topCssPx is recomputed, and sends the current value right
        // away.
        view?.let(ViewCompat::requestApplyInsets)
        sendWebInsets("webViewAttached")
    }

    override fun onWebViewDetached(webView: FenlarioWebView) {
        // Cleared before super runs so no further script goes to a web view this fragment no
        // longer holds.
        attachedWebView = null
        super.onWebViewDetached(webView)
    }

    override fun onColdBootPageCompleted(location: String) {
        super.onColdBootPageCompleted(location)
        sendWebInsets("coldBootPageCompleted")
    }

    override fun onVisitRendered(location: String) {
        super.onVisitRendered(location)
        // Resent after each render and completion because a new document starts without the CSS
        // variable set by the script.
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

    /**
     * Sends nothing until both a web view and an inset value are known; source only appears in the
     * warning.
     */
    private fun sendWebInsets(source: String) {
        val webView = attachedWebView ?: return
        val topCssPx = this.topCssPx ?: return

        webView.evaluateJavascript(statusBarInsetScript(topCssPx)) { result ->
            if (result == null || result == "null") {
                Log.w("WebInsets", "CSS inset update returned no result: source=$source")
            }
        }
    }
}

/**
 * Uses the largest of the visible status bar top, the status bar top even when hidden, and the
 * cutout top, divided by density. Example: 63, 84 and 0 px at density 2.625 give 84 / 2.625 = 32
 * CSS px.
 */
internal fun statusBarInsetCssPx(insets: WindowInsetsCompat, density: Float): Float =
    maxOf(
        insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
        insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars()).top,
        insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top,
    ) / density

// Sets the --native-status-bar-inset CSS variable once the document is ready.
internal fun statusBarInsetScript(cssPx: Float): String =
    """
    (() => {
        const apply = () => {
            if (!document.documentElement || location.href === "about:blank") {
                return { status: "document-not-ready", readyState: document.readyState };
            }
            document.documentElement.style.setProperty("--native-status-bar-inset", "${cssPx}px");
            return { status: "applied", cssPx: $cssPx, readyState: document.readyState,
                value: document.documentElement.style.getPropertyValue("--native-status-bar-inset") };
        };
        if (document.readyState === "loading") {
            document.addEventListener("DOMContentLoaded", apply, { once: true });
            return { status: "document-loading", readyState: document.readyState };
        }
        return apply();
    })()
""".trimIndent()

/**
 * Padding is captured once here, so repeated inset dispatches replace the added inset instead of
 * accumulating it.
 */
internal fun applyWebInsets(
    view: View,
    padTop: Boolean = true,
    onTopInset: (Float) -> Unit = {},
) {
    val initialLeft = view.paddingLeft
    val initialTop = view.paddingTop
    val initialRight = view.paddingRight
    val initialBottom = view.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
        applyInsets(view, onTopInset, initialLeft, initialTop, padTop, initialRight, initialBottom, insets)
        // Insets are returned unconsumed so child views still receive them.
        insets
    }
    // An attached view is updated at once from the root insets and a new dispatch is requested;
    // otherwise the same happens on first attach.
    if (view.isAttachedToWindow) {
        ViewCompat.getRootWindowInsets(view)?.let { insets ->
            applyInsets(view, onTopInset, initialLeft, initialTop, padTop, initialRight, initialBottom, insets)
        }
        ViewCompat.requestApplyInsets(view)
        return
    }
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(attachedView: View) {
            // Removed on first attach, so later re-attachments rely on the inset listener alone.
            view.removeOnAttachStateChangeListener(this)
            ViewCompat.getRootWindowInsets(attachedView)?.let { insets ->
                applyInsets(
                    view, onTopInset, initialLeft, initialTop, padTop, initialRight, initialBottom, insets
                )
            }
            ViewCompat.requestApplyInsets(attachedView)
        }

        override fun onViewDetachedFromWindow(attachedView: View) = Unit
    })
}

private fun applyInsets(
    view: View,
    onTopInset: (Float) -> Unit,
    initialLeft: Int,
    initialTop: Int,
    padTop: Boolean,
    initialRight: Int,
    initialBottom: Int,
    compat: WindowInsetsCompat,
) {
    // Left, right and top come from the union of status bar and cutout insets; the bottom keeps
    // its original padding, and the callback still gets the top value when padTop is false.
    val insets = compat.getInsets(
        WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout(),
    )
    onTopInset(statusBarInsetCssPx(compat, view.resources.displayMetrics.density))
    view.setPadding(
        initialLeft + insets.left,
        initialTop + if (padTop) insets.top else 0,
        initialRight + insets.right,
        initialBottom,
    )
}

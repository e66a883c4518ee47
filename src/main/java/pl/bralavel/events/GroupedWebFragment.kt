/*
 * Keeps navigation between pages of one navigation group inside a single destination that holds
 * the session's shared web view. Each visit started here is stored in retainedVisit with its
 * callback cleared, and its location in groupLocation, which overrides location. groupCallback
 * wraps the session's original callback once, so later in-group visits still report to this
 * fragment. customRouteDecision turns matching proposals into in-place REPLACE visits,
 * onBeforeNavigation removes the original callback before another destination takes the web view,
 * and onStart re-attaches the web view and restores the retained visit. The group location
 * survives recreation through the saved instance state.
 */
package pl.bralavel.events

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dev.fenlario.core.turbo.config.context
import dev.fenlario.core.turbo.config.presentation
import dev.fenlario.core.turbo.config.uri
import dev.fenlario.core.turbo.nav.Presentation
import dev.fenlario.core.turbo.nav.PresentationContext
import dev.fenlario.core.turbo.session.SessionCallback
import dev.fenlario.core.turbo.visit.Visit
import dev.fenlario.core.turbo.visit.VisitAction
import dev.fenlario.core.turbo.visit.VisitOptions
import dev.fenlario.core.turbo.visit.VisitProposal
import dev.fenlario.navigation.R
import dev.fenlario.navigation.destinations.FenlarioDestinationDeepLink
import dev.fenlario.navigation.routing.Router

@FenlarioDestinationDeepLink(uri = "fenlario://fragment/grouped-web")
class GroupedWebFragment : InsetWebFragment() {
    /**
     * Falls back to the superclass location until a visit has started here or a saved group
     * location was restored, so in-group navigation changes what this destination reports as its
     * location.
     */
    override val location: String
        get() = groupLocation ?: super.location

    private var groupLocation: String? = null
    private var groupCallback: SessionCallback? = null
    /**
     * Last visit of this destination with its callback cleared. Its destinationIdentifier is
     * compared with the session's current visit to tell whether the web view still shows this
     * destination; while it is null, onStart, routing and refresh keep the superclass behaviour.
     */
    private var retainedVisit: Visit? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so the location override already returns the saved group
        // location while the superclass sets up.
        groupLocation = savedInstanceState?.getString(STATE_LOCATION)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        val savedVisit = retainedVisit
        val session = navigator.session
        val webView = session.webView
        val container = requireView().findViewById<ViewGroup>(R.id.fenlario_webView_container)
        // The shared web view was detached while another destination used it, so re-attach it here
        val reattachWebView = (webView.parent == null) && savedVisit != null
        if (reattachWebView) {
            (fenlarioView?.background as? ColorDrawable)?.let { webView.setBackgroundColor(it.color) }
            container.addView(webView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
        super.onStart()
        installRefreshListeners()

        if (reattachWebView) {
            onWebViewAttached(webView)

            // Fails with IllegalArgumentException if onVisitStarted never built the wrapper
            // callback.
            val callback = requireNotNull(groupCallback)
            // savedVisit is non-null here because reattachWebView requires it. If the session is
            // still on this destination's visit at the same location and can restore it to the
            // wrapper callback, no new visit is made.
            if (session.currentVisit?.destinationIdentifier == savedVisit!!.destinationIdentifier &&
                session.currentVisit?.location == location &&
                session.restoreCurrentVisit(callback)
            ) return

            // Otherwise replays the retained visit at the current group location as a RESTORE from
            // a cached snapshot without reload, so returning shows the last in-group page.
            session.visit(savedVisit.copy(
                location = location,
                restoreWithCachedSnapshot = true,
                reload = false,
                callback = callback,
                identifier = "",
                completedOffline = false,
                options = VisitOptions(action = VisitAction.RESTORE)
            ))
        }
    }

    // Navigation within the same group stays in this destination's web view instead of pushing a new one
    override fun customRouteDecision(proposal: VisitProposal): Router.Decision? {
        val session = navigator.session
        val current = session.currentVisit ?: return null
        // Nothing is intercepted while the session is not ready or its render process is gone.
        if (!session.isReady || session.isRenderProcessGone) return null

        val savedVisit = retainedVisit ?: return null
        // Only intercepts when the session is on this destination's visit, the web view sits in
        // this fragment's container and the proposal carries no bundle.
        if (current.destinationIdentifier != savedVisit.destinationIdentifier ||
            session.webView.parent != view?.findViewById<ViewGroup>(R.id.fenlario_webView_container) ||
            proposal.bundle != null
        ) return null

        // The target must be this same grouped-web deep link with default context and
        // presentation, and RESTORE proposals are never taken over.
        if (proposal.properties.uri?.toString() != "fenlario://fragment/grouped-web" ||
            proposal.properties.context != PresentationContext.DEFAULT ||
            proposal.properties.presentation != Presentation.DEFAULT ||
            proposal.options.action == VisitAction.RESTORE
        ) return null

        val groups = NavigationGroups(navigator.configuration.startLocation)
        // A location outside the current group returns null and no visit is made here.
        if (!groups.isWithinGroup(location, proposal.location)) return null

        // Reuses the current visit with the proposed location and options, but forces the REPLACE
        // action and the wrapper callback so the page changes inside this web view.
        session.visit(current.copy(
            location = proposal.location,
            restoreWithCachedSnapshot = false,
            reload = false,
            callback = requireNotNull(groupCallback),
            identifier = "",
            completedOffline = false,
            options = proposal.options.copy(action = VisitAction.REPLACE)
        ))
        return Router.Decision.CANCEL
    }

    override fun onVisitStarted(location: String) {
        super.onVisitStarted(location)

        // Every started visit updates groupLocation and the retained copy; the copy drops the
        // callback so it holds no reference to it.
        val visit = navigator.session.currentVisit ?: return
        groupLocation = location
        retainedVisit = visit.copy(
            callback = null,
        )

        // The wrapper is built only once, around the callback of the first visit seen here; later
        // visits reuse it.
        if (groupCallback != null) return

        val fragment = this
        val original = requireNotNull(visit.callback)
        // Wraps the original callback so visits made inside the group report back to this fragment
        groupCallback = object: SessionCallback by original {
            override fun visitLocationStarted(location: String) {
                fragment.visitLocationStarted(location)
            }

            // A lost render process re-routes to this fragment's current group location as a
            // REPLACE.
            override fun onRenderProcessGone() {
                navigator.route(fragment.location, options = VisitOptions(action = VisitAction.REPLACE))
            }
        }
    }

    override fun onVisitCompleted(location: String, completedOffline: Boolean) {
        super.onVisitCompleted(location, completedOffline)

        val session = navigator.session
        val current = session.currentVisit ?: return
        val savedVisit = retainedVisit ?: return
        if (current.destinationIdentifier != savedVisit.destinationIdentifier) return

        // The web view URL is adopted as groupLocation only when it lies in the same group as the
        // current location.
        session.webView.url?.let { url ->
            val groups = NavigationGroups(navigator.configuration.startLocation)
            if (groups.isWithinGroup(this.location, url)) {
                groupLocation = url
            }
        }
        retainedVisit = current.copy(
            location = this.location,
            callback = null,
        )
    }

    override fun onBeforeNavigation() {
        rememberAnchor()

        val session = navigator.session
        val current = session.currentVisit
        // The retained visit is refreshed and the original callback removed from the session only
        // while the session is still on this destination's visit, so that callback stops receiving
        // events after navigation away.
        val originalVisit = if (retainedVisit?.destinationIdentifier == current?.destinationIdentifier) {
            current
        } else null
        if (originalVisit != null) {
            retainedVisit = originalVisit.copy(
                location = location,
                callback = null,
            )
            originalVisit.callback?.let { original ->
                session.removeCallback(original)
            }
        }

        super.onBeforeNavigation()
    }

    override fun refresh(displayProgress: Boolean) {
        // Without a retained visit, refresh falls back to the superclass behaviour.
        retainedVisit ?: run {
            super.refresh(displayProgress)
            return
        }

        if (displayProgress) {
            view?.findViewById<SwipeRefreshLayout>(R.id.fenlario_webView_container)?.isRefreshing = true
        }
        val session = navigator.session
        // Reloads the group location through the wrapper callback, with no cached snapshot and
        // default options.
        val visit = retainedVisit!!.copy(
            location = location,
            restoreWithCachedSnapshot = false,
            reload = true,
            callback = requireNotNull(groupCallback),
            identifier = "",
            completedOffline = false,
            options = VisitOptions(),
        )
        session.visit(visit)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        rememberAnchor()
        // onCreate reads this value back, so recreation resumes on the current group page,
        // including any anchor kept just above.
        outState.putString(STATE_LOCATION, location)
        super.onSaveInstanceState(outState)
    }

    /**
     * Pull-to-refresh on both the web view container and the error view goes through refresh, so
     * the grouped reload path is used whenever a visit is retained.
     */
    private fun installRefreshListeners() {
        view?.findViewById<SwipeRefreshLayout>(R.id.fenlario_webView_container)
            ?.setOnRefreshListener { refresh(displayProgress = true) }
        view?.findViewById<SwipeRefreshLayout>(R.id.fenlario_error_refresh)
            ?.setOnRefreshListener { refresh(displayProgress = true) }
    }

    // Keeps the current URL (with its anchor) when it points at the same page as the group location
    private fun rememberAnchor() {
        val session = navigator.session
        if (session.currentVisit?.destinationIdentifier != retainedVisit?.destinationIdentifier) return

        val url = session.webView.url ?: return
        if (url.substringBefore('#') == location.substringBefore('#')) {
            groupLocation = url
        }
    }

    private companion object {
        const val STATE_LOCATION = "group_location"
    }
}

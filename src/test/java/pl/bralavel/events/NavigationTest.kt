/*
 * Drives MainActivity against a RailsStandIn server and checks navigation end to end. The tests
 * cover which destination type each route opens, how back pops those destinations, and when the
 * status-bar inset script reaches the web view. They also check how grouped screens replace,
 * refresh, restore and survive recreation. Each test runs inside started, which waits for the
 * navigation host and completes the first page load, and TestApp is closed afterwards. Most routes
 * and back presses are followed by idle, so that queued fragment and web work finishes before the
 * assertions.
 */
package pl.bralavel.events

import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dev.fenlario.core.turbo.visit.VisitAction
import dev.fenlario.navigation.fragments.FenlarioWebBottomSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    // The app started against the stand-in, with web pages that finish loading.
    private fun started(block: (TestApp) -> Unit) = TestApp().use { app ->
        assertTrue(idleUntil { app.activity.host() != null })
        // Robolectric's shadow web view fires no load callbacks on its own, so this fires them
        // once to let the first visit finish.
        shadowOf(app.navigator.session.webView).performSuccessfulPageLoadClientCallbacks()
        block(app)
    }

    private val TestApp.current get() = navigator.currentDestination!!
    private val TestApp.backStack get() = activity.supportFragmentManager.backStackEntryCount
    private val TestApp.visit get() = navigator.session.currentVisit!!

    /**
     * Goes through the dispatcher so that the app's registered back callbacks handle the press; it
     * does not idle, so callers must.
     */
    private fun TestApp.back() = activity.onBackPressedDispatcher.onBackPressed()

    private fun TestApp.webContainer(): ViewGroup =
        current.requireView().findViewById<ViewGroup>(dev.fenlario.navigation.R.id.fenlario_webView_container)!!

    @Test fun routesShowTheirDestinationsAndBackPops() = started { app ->
        mapOf(
            "/events/all" to GroupedWebFragment::class.java, "/events/map" to MapFragment::class.java,
            "/events/42" to InsetWebFragment::class.java, "/events/new" to FenlarioWebBottomSheetFragment::class.java,
        ).forEach { (path, type) ->
            app.route(path)
            assertEquals(path, type, app.current.javaClass)
        }
        // The last route, /events/new, opens as a bottom sheet whose dialog must be showing; back
        // closes the sheet first, then pops /events/42.
        assertTrue(app.current.dialog!!.isShowing)
        app.back()
        idle()
        assertEquals(InsetWebFragment::class.java, app.current.javaClass)
        app.back()
        idle()
        assertTrue(app.current is MapFragment)
    }

    @Test fun webScreensGetTheStatusBarInsetOnAttachAndCompletion() = started { app ->
        val webView = app.navigator.session.webView
        // Whether the last script sent sets the inset; then overwrites it.
        fun sent() = shadowOf(webView).lastEvaluatedJavascript.contains("--native-status-bar-inset")
            .also { webView.evaluateJavascript("0", null) }
        app.route("/events/42")
        app.route("/events/42/edit")
        // Clears what the two routes sent, so the next check sees only what back sends.
        sent()
        app.back()
        // Returning to /events/42 sends the inset before the looper runs, that is, as soon as the
        // screen is attached again.
        assertTrue(sent())
        idle()
        sent()
        (app.current as InsetWebFragment).refresh(false)
        idle()
        // Refreshing and then idling until the visit completes sends the inset again.
        assertTrue(sent())
    }

    @Test fun leavingActivationForTheEventsReplacesIt() = started { app ->
        app.route("/native/activation/new")
        val activation = app.current
        val count = app.backStack
        app.route("/events")
        // The back-stack count is unchanged and the activation screen is gone, so the events
        // screen replaced it instead of being pushed on top.
        assertEquals(count, app.backStack)
        assertTrue(app.current is GroupedWebFragment)
        assertFalse(activation.isAdded)
    }

    @Test fun aGroupedScreenKeepsItsGroupInPlace() = started { app ->
        val page2 = "${app.server.url}/events/all?page=2"
        app.route("/events/all")
        val grouped = app.current as GroupedWebFragment
        val count = app.backStack
        app.route("/events/all?page=2")
        // Another page of the same group reuses the same fragment, with a REPLACE visit and no new
        // back-stack entry.
        assertSame(grouped, app.current)
        assertEquals(VisitAction.REPLACE, app.visit.options.action)
        assertEquals(count, app.backStack)

        val identifier = app.visit.identifier
        // Reads SwipeRefreshLayout's private listener so the test can fire a pull-to-refresh
        // without a touch gesture.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(app.webContainer()) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(app.visit.reload)
        assertNotEquals(identifier, app.visit.identifier)
        // The pull starts a new reload visit of the page currently shown, page 2, and not of
        // /events/all.
        assertEquals(page2, app.visit.location)
        idle()
        // A failed load shows the error view; pulling it reloads the group page and hides it.
        app.visit.callback!!.onReceivedError(-2)
        val error = app.current.requireView().findViewById<SwipeRefreshLayout>(dev.fenlario.navigation.R.id.fenlario_error_refresh)
        (pull.get(error) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertFalse(error.isVisible)
        idle()

        // Changes the page straight in the web view, without routing; the grouped screen must
        // still remember this URL.
        app.navigator.session.webView.loadUrl("$page2#x")
        app.route("/events/liked")
        // Liked is a different group, so routing to it pushes exactly one entry.
        assertEquals(count + 1, app.backStack)
        app.back()
        idle()
        assertSame(grouped, app.current)
        assertEquals("$page2#x", grouped.location)
        assertSame(app.webContainer(), app.navigator.session.webView.parent)
        // Back shows the same fragment, moves the shared web view back into its container, and
        // makes a RESTORE visit to the remembered URL with its fragment.
        assertEquals(VisitAction.RESTORE, app.visit.options.action)
        assertEquals("$page2#x", app.visit.location)

        // The remembered location survives recreating the activity.
        app.controller.recreate()
        assertEquals("$page2#x", (app.current as GroupedWebFragment).location)
    }

    @Test fun aGroupedScreenStartedAgainRestoresItsLoadedVisit() = started { app ->
        app.route("/settings")
        val identifier = app.visit.identifier
        app.controller.pause().stop()
        // Stopping detaches the shared web view; starting again reattaches it and keeps the same
        // visit instead of creating a new one.
        assertNull(app.navigator.session.webView.parent)
        app.controller.start().resume()
        idle()
        assertSame(app.webContainer(), app.navigator.session.webView.parent)
        assertEquals(identifier, app.visit.identifier)
    }
}

/*
 * Checks how MainActivity starts a native session against the TestApp server. It covers the
 * loading view shown first, the installation id the server receives, the session cookies and the
 * first destination. It also checks that recreating the activity does not start another session.
 * It then drives the session error dialog through a closed port, a 500 answer and a redirect off
 * the start origin, checking that cancelling closes the activity and that retrying uses the start
 * URL as it is at that moment.
 */
package pl.bralavel.events

import android.content.Context
import android.content.DialogInterface
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The start URL is passed through the kuse.start_url system property, so it must be set before
     * the activity is built.
     */
    private fun start(url: String): MainActivity {
        System.setProperty("kuse.start_url", url)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    // Waits for the session error dialog and checks its title.
    private fun errorDialog(activity: MainActivity): AlertDialog {
        // The result of idleUntil is asserted, so a dialog that never shows fails here rather than
        // on the cast below.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
        assertEquals(activity.getString(R.string.native_session_error_title), title.toString())
        return dialog
    }

    @Test fun startsASessionAndShowsItsDestination() = TestApp(start = false).use { app ->
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        // Only onCreate has run, so the content still shows the progress bar instead of the host.
        app.controller.create()
        val content = app.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue(content.getChildAt(0) is ProgressBar)
        app.controller.start().postCreate(null).resume().visible()
        assertTrue(idleUntil { app.activity.host() != null })
        val id = app.activity.getSharedPreferences("native_installation", Context.MODE_PRIVATE).getString("installation_id", null)
        // The server saw exactly one session request, and it carried the id stored on the device.
        assertEquals(listOf(id), app.server.installations.toList())
        val cookies = CookieManager.getInstance().getCookie(app.server.url)
        assertTrue(cookies, "_events_session=" in cookies && "kuse_native_platform=android" in cookies)
        assertEquals("${app.server.url}/events", (app.navigator.currentDestination as GroupedWebFragment).location)

        app.controller.recreate()
        assertNotNull(app.activity.host())
        assertTrue(app.navigator.currentDestination is GroupedWebFragment)
        // Recreating the activity keeps the host without asking the server again.
        assertEquals(1, app.server.installations.size)

        // A new activity starts a second session with the same stored installation id.
        start(app.server.url)
        assertTrue(idleUntil { app.server.installations.size == 2 })
        assertEquals(listOf(id, id), app.server.installations.toList())
    }

    @Test fun aFailedSessionOffersRetryOrCloses() = TestApp(start = false).use { app ->
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // /500/native/session fails, any other path redirects off the start origin.
            createContext("/") { exchange ->
                exchange.use {
                    it.responseHeaders.add("Location", "http://localhost:${address.port}/events")
                    it.sendResponseHeaders(if (it.requestURI.path.startsWith("/500/")) 500 else 303, -1)
                }
            }
            start()
        }
        try {
            // Takes a free port and closes it at once, so nothing listens there and the connection
            // fails.
            val closedPort = ServerSocket(0).use { it.localPort }
            val closed = start("http://127.0.0.1:$closedPort")
            errorDialog(closed).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idle()
            assertTrue(closed.isFinishing)

            val failing = start("http://127.0.0.1:${refusing.address.port}/500")
            errorDialog(failing).cancel()
            idle()
            assertTrue(failing.isFinishing)

            val redirected = start("http://127.0.0.1:${refusing.address.port}/off")
            val dialog = errorDialog(redirected)
            // Set before the retry, so that the retry reaches the TestApp server instead of the
            // redirecting one.
            System.setProperty("kuse.start_url", app.server.url)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(idleUntil { redirected.host() != null })
            assertEquals(1, app.server.installations.size)
        } finally {
            refusing.stop(0)
        }
    }
}

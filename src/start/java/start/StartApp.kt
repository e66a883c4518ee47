// The start command: runs the app the way Android does (KuseEventsApplication, then MainActivity) in
// Robolectric, its host here, against the Rails stand-in (TestApp), opens a location and prints
// the screen.
package start

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.SupportMapFragment
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import pl.bralavel.events.MapFragment
import pl.bralavel.events.R
import pl.bralavel.events.TestApp
import pl.bralavel.events.host
import pl.bralavel.events.idle
import pl.bralavel.events.idleUntil

/**
 * Runs as a JUnit test under Robolectric, so the Android classes below work in a plain JVM; main
 * drives it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * An unset or blank start.data falls back to the sample events file. use closes the TestApp
     * when the run ends, even on failure.
     */
    @Test
    fun run() = TestApp(File(System.getProperty("start.data").orEmpty().ifBlank { "stubs/rails/sample/events.json" })).use { app ->
        val activity = app.activity
        // Stops waiting as soon as the session host is attached or an error dialog is showing,
        // whichever comes first.
        idleUntil(3_000) { activity.host() != null || ShadowDialog.getLatestDialog()?.isShowing == true }
        val location = System.getProperty("start.location").orEmpty()
        // Routing needs the host, so after a failed session the location is ignored. A value
        // starting with "/" is taken relative to the server: "/events/map" becomes the server url
        // plus "/events/map".
        if (location.isNotBlank() && activity.host() != null) {
            app.navigator.route(if (location.startsWith("/")) app.server.url + location else location)
        }
        // Lets the network answers (events, images) arrive.
        idleUntil(3_000) { false }
        println("Installations with a session: ${app.server.installations}")
        print(activity.window.decorView, 0)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog:"); print(it.window!!.decorView, 1) }
        // Null unless the current destination is a MapFragment, so markers print only for the map
        // screen.
        val map = (app.navigator.currentDestination as? MapFragment)?.childFragmentManager?.findFragmentById(R.id.google_map)
        (map as? SupportMapFragment)?.getMapAsync { googleMap ->
            println("Map camera: ${googleMap.cameraPosition}")
            googleMap.markers.filter { it.isVisible }.forEach { println("Marker: ${it.title} (${it.snippet}) at ${it.position}") }
        }
        // Runs queued main-thread work, so the getMapAsync callback above can print before run
        // returns.
        idle()
    }

    private fun print(view: View, depth: Int) {
        // Returning here also skips the whole subtree of an invisible or gone view.
        if (view.visibility != View.VISIBLE) return
        // getResourceEntryName throws for ids that have no resource name; those views print with
        // no id.
        val id = if (view.id == View.NO_ID) "" else runCatching { "#" + view.resources.getResourceEntryName(view.id) }.getOrDefault("")
        // CompoundButton must be tested before TextView, which it extends, or the checked state
        // would never print.
        val detail = when (view) {
            is CompoundButton -> " \"${view.text}\"" + if (view.isChecked) " [checked]" else ""
            is TextView -> view.text.takeIf { it.isNotEmpty() }?.let { " \"$it\"" }.orEmpty()
            is WebView -> " url=${view.url}"
            is ImageView -> if (view.drawable != null) " [image]" else ""
            else -> ""
        }
        // Views with nothing to show are left out, but their children are still printed one level
        // deeper, at two spaces per level.
        if (id.isNotEmpty() || detail.isNotEmpty()) println("  ".repeat(depth) + view.javaClass.simpleName + id + detail)
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), depth + 1) }
    }
}

fun main() {
    // Prints each failure's stack trace, then exits with 0 when the test passed and 1 otherwise.
    val result = JUnitCore().run(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

// The start command: runs the app the way Android does (KuseEventsApplication, then MainActivity) in
// Robolectric, its host here, against the Rails stand-in, opens a location and prints the screen.
package start

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.SupportMapFragment
import dev.fenlario.navigation.fragments.FenlarioFragment
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.bralavel.events.MainActivity
import rails.RailsStandIn

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val server = RailsStandIn(
            File(System.getProperty("start.data").orEmpty().ifBlank { "stubs/rails/sample/events.json" }),
            File("stubs/rails/sample/public"),
        ).start()
        System.setProperty("kuse.start_url", server.url)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { current(activity) != null || ShadowDialog.getLatestDialog()?.isShowing == true }
            val location = System.getProperty("start.location").orEmpty()
            if (location.isNotBlank()) {
                current(activity)?.navigator?.route(if (location.startsWith("/")) server.url + location else location)
                idleUntil { false }
            }
            println("Installations with a session: ${server.installations}")
            print(activity.window.decorView, 0)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog:"); print(it.window!!.decorView, 1) }
            fragments(activity).filterIsInstance<SupportMapFragment>().firstOrNull()?.getMapAsync { map ->
                println("Map camera: ${map.cameraPosition}")
                map.markers.filter { it.isVisible }.forEach { println("Marker: ${it.title} (${it.snippet}) at ${it.position}") }
            }
            idleUntil { false }
        } finally {
            server.stop()
        }
    }

    private fun fragments(activity: FragmentActivity): List<Fragment> {
        fun all(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all(activity.supportFragmentManager.fragments)
    }

    // The destination on top: the last resumed navigation fragment.
    private fun current(activity: FragmentActivity) =
        fragments(activity).filterIsInstance<FenlarioFragment>().lastOrNull { it.isResumed }

    // Runs the main looper (network answers arrive on other threads) until the condition holds or 3 s pass.
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    private fun print(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id == View.NO_ID) "" else runCatching { "#" + view.resources.getResourceEntryName(view.id) }.getOrDefault("")
        val detail = when (view) {
            is CompoundButton -> " \"${view.text}\"" + if (view.isChecked) " [checked]" else ""
            is TextView -> view.text.takeIf { it.isNotEmpty() }?.let { " \"$it\"" }.orEmpty()
            is WebView -> " url=${view.url}"
            is ImageView -> if (view.drawable != null) " [image]" else ""
            else -> ""
        }
        if (id.isNotEmpty() || detail.isNotEmpty()) println("  ".repeat(depth) + view.javaClass.simpleName + id + detail)
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), depth + 1) }
    }
}

fun main() {
    val result = JUnitCore().run(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

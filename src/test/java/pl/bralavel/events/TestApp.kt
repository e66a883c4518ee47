/*
 * Starts a RailsStandIn server, sets kuse.start_url to its URL and builds MainActivity with
 * Robolectric. close stops the server, clears the property and removes all cookies. Declaration
 * order matters here: the server starts and the property is set before the activity is built,
 * because property initializers and init blocks run from top to bottom. idle and idleUntil run the
 * main looper so that queued work finishes before a test asserts.
 */
package pl.bralavel.events

import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import java.io.Closeable
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rails.RailsStandIn

/** The Rails stand-in on 127.0.0.1 with the given data file, and MainActivity started against it. */
internal class TestApp(data: File = File("stubs/rails/sample/events.json"), start: Boolean = true) : Closeable {
    val server = RailsStandIn(data, File("stubs/rails/sample/public")).start()

    init {
        System.setProperty("kuse.start_url", server.url)
    }

    /**
     * setup creates, starts and resumes the activity; with start set to false, the test drives the
     * lifecycle itself.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).also { if (start) it.setup() }
    /**
     * This is a getter rather than a stored value because recreate swaps the activity held by the
     * controller.
     */
    val activity: MainActivity get() = controller.get()
    val navigator get() = activity.navigator("main")

    /** Routes a path of the stand-in and lets the main looper run. */
    fun route(path: String) {
        navigator.route(server.url + path)
        idle()
    }

    override fun close() {
        server.stop()
        System.clearProperty("kuse.start_url")
        CookieManager.getInstance().removeAllCookies(null)
    }
}

/** Runs the main looper until the condition holds (answers from other threads arrive meanwhile). */
internal fun idleUntil(timeoutMillis: Long = 5_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMillis
    // Sleeping between passes lets other threads, such as the server, answer. A timeout of zero or
    // less returns false without checking the condition.
    while (System.currentTimeMillis() < end) {
        idle()
        if (condition()) return true
        Thread.sleep(10)
    }
    return false
}

/** The navigation host, once it has replaced the spinner. */
internal fun MainActivity.host(): View? = findViewById(R.id.main_nav_host)

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

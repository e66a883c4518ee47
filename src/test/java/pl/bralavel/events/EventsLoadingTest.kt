/*
 * Checks two things against the TestApp server. The first is MapEventsViewModel loading, where the
 * server answers with events only for a known session cookie. The second is loadEventImage, which
 * loads a poster into an ImageView with Coil and hides the view when there is nothing to show.
 */
package pl.bralavel.events

import android.app.Activity
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import androidx.lifecycle.SavedStateHandle
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import coil3.bitmapFactoryExifOrientationStrategy
import coil3.decode.ExifOrientationStrategy
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(DelicateCoilApi::class)
@RunWith(RobolectricTestRunner::class)
class EventsLoadingTest {
    @get:Rule val folder = TemporaryFolder()
    private val sample = File("stubs/rails/sample/events.json").readText()

    /**
     * The image test installs its own singleton ImageLoader, so it is reset after every test to
     * keep the tests apart.
     */
    @After fun resetImages() = SingletonImageLoader.reset()

    /**
     * Uses a new view model for each call, so one call's result cannot satisfy the next call's
     * wait.
     */
    private fun load(start: String): List<EventLocation> {
        val model = MapEventsViewModel(SavedStateHandle())
        model.load(start)
        assertTrue(idleUntil { model.locations.value != null })
        return model.locations.value!!
    }

    @Test fun eventsLoadWithTheSessionCookieElseEmpty() {
        val data = folder.newFile().apply { writeText(sample) }
        // Authenticates first, which gives the WebView cookie store a session cookie for the
        // server; the loads below depend on that cookie.
        TestApp(data, start = false).use { app ->
            runBlocking { authenticateInstallation(RuntimeEnvironment.getApplication(), app.server.url) }
            val start = app.server.url + "/events"
            val loaded = load(start)
            assertEquals(4, loaded.size)
            // The sample's image path is resolved against the server URL.
            assertEquals(app.server.url + "/images/poster.png", loaded[0].events[0].imageUrl)
            // The same file is served, now as broken JSON, and the model gives an empty list
            // instead of failing.
            data.writeText("[{")
            assertEquals(emptyList<EventLocation>(), load(start))
            data.writeText(sample)
            val cookies = CookieManager.getInstance()
            // Without a session cookie, and then with an unknown one, the load also ends with an
            // empty list.
            cookies.removeAllCookies(null)
            assertEquals(emptyList<EventLocation>(), load(start))
            cookies.setCookie(app.server.url, "_events_session=unknown")
            assertEquals(emptyList<EventLocation>(), load(start))
        }
    }

    @Test fun imagesLoadIntoTheRowAndOtherwiseHide() = TestApp(start = false).use { app ->
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SingletonImageLoader.setUnsafe(
            ImageLoader.Builder(activity).bitmapFactoryExifOrientationStrategy(ExifOrientationStrategy.IGNORE).build(),
        )
        activity.setContentView(R.layout.event_card_row)
        val image = activity.findViewById<ImageView>(R.id.row_image)
        loadEventImage(image, app.server.url + "/images/poster.png")
        assertTrue(idleUntil { image.drawable != null })
        assertEquals(View.VISIBLE, image.visibility)
        // From the visible poster, so that only the failed load can hide it, whenever its error arrives.
        loadEventImage(image, app.server.url + "/images/missing.png")
        assertTrue(idleUntil { image.visibility == View.GONE })
        // Null, blank and non-http addresses return null at once and leave the view hidden with no
        // drawable.
        listOf(null, " ", "ftp://127.0.0.1/images/poster.png").forEach {
            assertNull(loadEventImage(image, it))
            assertEquals(listOf(View.GONE, null), listOf(image.visibility, image.drawable))
        }
    }
}

/*
 * Exercises the map screen of MainActivity end to end against the TestApp server. It covers
 * markers and their badges, selecting a place, spreading a grouped marker into legs and filters.
 * It also covers the event card's list and detail, and where the camera starts. Each test opens
 * the map through the main navigator and waits for markers, then drives the map with touch events
 * sent to the map fragment's view, idling the main looper after each step. restart saves the
 * activity state and rebuilds the activity from it, to check what survives.
 */
package pl.bralavel.events

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.graphics.Point
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

/**
 * The fixed screen size keeps projected marker points and the fixed touch points in the same
 * places on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MapScreenTest {
    @get:Rule val folder = TemporaryFolder()
    private val sample = File("stubs/rails/sample/events.json")
    /**
     * The camera expected when there is no usable location fix.
     */
    private val basilica = CameraPosition(LatLng(54.3498, 18.6533), 15f)
    private val application = RuntimeEnvironment.getApplication()
    private lateinit var app: TestApp
    private lateinit var activity: MainActivity
    private lateinit var map: GoogleMap
    /**
     * Always read through the navigator, so after a restart it returns the new activity's
     * fragment.
     */
    private val fragment get() = activity.navigator("main").currentDestination as MapFragment
    private val maps get() = fragment.childFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment
    private val card get() = find<View>(R.id.event_card)

    /**
     * Every test must set app, because this closes it.
     */
    @After fun close() = app.close()

    private fun <T : View> find(id: Int): T = fragment.requireView().findViewById(id)
    private fun marker(title: String) = map.markers.single { it.title == title }
    /**
     * Runs main-looper work that falls due within 500 ms of looper time, which lets the step just
     * taken finish.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** Visible texts under the view, in layout order. */
    private fun texts(view: View): List<String> = when {
        // A hidden parent hides its whole subtree, matching what a user could read.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull((view as? TextView)?.text?.toString())
    }

    private fun showMap(data: File = sample, start: Boolean = true) {
        app = TestApp(data)
        show(app.controller, start)
    }

    /**
     * The host must exist before routing; with start false, the caller fetches the map itself.
     */
    private fun show(controller: ActivityController<MainActivity>, start: Boolean = true) {
        activity = controller.get()
        assertTrue(idleUntil { activity.host() != null })
        activity.navigator("main").route(app.server.url + "/events/map")
        if (start) attach()
    }

    private fun attach() {
        var found: GoogleMap? = null
        maps.getMapAsync { found = it }
        // Waits for markers rather than just the map, because the markers appear only after the
        // events load.
        assertTrue(idleUntil { found?.markers.orEmpty().isNotEmpty() })
        map = found!!
    }

    /** Saves the state, drops the activity and its view models, and starts one from that state. */
    private fun restart() {
        val state = Bundle()
        // Runs TestApp's controller through to destroy after saving, so the new activity starts
        // from the bundle alone, and its view models are gone with the old activity.
        app.controller.pause().stop().saveInstanceState(state).destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        attach()
    }

    private fun touch(vararg points: Point) {
        points.forEachIndexed { index, point ->
            val action = when (index) {
                0 -> MotionEvent.ACTION_DOWN
                // With two points the second one is the UP; with more, every point in between is a
                // MOVE.
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // Every event uses time 0, so a gesture has no duration.
            maps.requireView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point.x.toFloat(), point.y.toFloat(), 0))
        }
        settle()
    }

    /**
     * A down and an up at the marker's projected screen point make a tap on that marker.
     */
    private fun tap(marker: Marker) = map.projection.toScreenLocation(marker.position).let { touch(it, it) }
    /**
     * A fixed point that the tests expect to hit no marker, used to clear the selection.
     */
    private fun tapMap() = touch(Point(5, 100), Point(5, 100))

    @Test fun servedEventsShowAsMarkersWithCountsAndATapSelectsAPlace() {
        showMap()
        // Two places share one marker titled with their count, and each snippet counts events
        // under the standard filter.
        val served = listOf("Filharmonia nad Motławą" to "Wydarzenia: 1", "Kino Długa" to "Wydarzenia: 2", "Miejsca: 2" to "Wydarzenia: 2")
        assertEquals(served, map.markers.map { it.title to it.snippet })
        // A count widens the badge from 36 + 8 dp to 48 + 8 dp (density 1).
        assertEquals(listOf(44, 56, 56), map.markers.map { it.icon!!.bitmap.width })
        val place = marker("Filharmonia nad Motławą")
        val plain = place.icon
        tap(place)
        assertEquals(1f, place.zIndex)
        // Selecting swaps the icon and raises the marker; clearing the selection restores the very
        // same icon object.
        assertNotSame(plain, place.icon)
        assertEquals(View.VISIBLE, card.visibility)
        tapMap()
        assertEquals(0f, place.zIndex)
        assertSame(plain, place.icon)
        assertEquals(View.GONE, card.visibility)
    }

    @Test fun aGroupSpreadsIntoLabelledLegsThatOpenPlacesAndCollapse() {
        showMap()
        val group = marker("Miejsca: 2")
        tap(group)
        // The group marker hides while its places are drawn as separate leg markers, with two
        // polylines.
        assertFalse(group.isVisible)
        assertEquals(2, map.polylines.size)
        val legs = listOf("Galeria Zbrojownia", "Scena Zbrojownia").map(::marker)
        // The legs carry labels, so they are wider than the 44 pixel plain badge.
        legs.forEach { assertTrue(it.icon!!.bitmap.width > 44) }
        tap(legs[1])
        // A selected leg sits above the others, at zIndex 3.
        assertEquals(3f, legs[1].zIndex)
        assertEquals("Dziady", find<TextView>(R.id.detail_name).text.toString())
        tapMap()
        assertEquals(View.GONE, card.visibility)
        // Clearing the selection also collapses the legs back into the group, leaving three
        // markers and no polylines.
        assertTrue(group.isVisible)
        assertEquals(listOf(3, 0), listOf(map.markers.size, map.polylines.size))
        tap(group)
        assertEquals(2, map.polylines.size)
        // A zoom change collapses an open group too.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.cameraPosition.target, 16f))
        assertEquals(listOf(3, 0), listOf(map.markers.size, map.polylines.size))
        assertTrue(group.isVisible)
    }

    @Test fun filtersChangeMarkersAndTheCardAndSurviveRestoring() {
        showMap()
        tap(marker("Filharmonia nad Motławą"))
        find<RadioButton>(R.id.filter_liked).performClick()
        settle()
        // Only one place has a liked event, and the open card closes because Filharmonia is
        // filtered away.
        assertEquals(listOf("Galeria Zbrojownia"), map.markers.map { it.title })
        assertEquals(View.GONE, card.visibility)
        find<RadioButton>(R.id.filter_all).performClick()
        // ALL counts an event that the standard filter hides, so the group shows 3 events instead
        // of 2.
        assertEquals("Wydarzenia: 3", marker("Miejsca: 2").snippet)
        restart()
        // The chosen filter, and the counts it gives, survive saving and restoring the state.
        assertTrue(find<RadioButton>(R.id.filter_all).isChecked)
        assertEquals("Wydarzenia: 3", marker("Miejsca: 2").snippet)
    }

    @Test fun cardListsRowsByStartAndOpensDetails() {
        // Kino Długa gets the exhibition (10:00) after its movie's screenings (20:15, 17:30).
        val data = folder.newFile().apply {
            val json = JSONArray(sample.readText())
            // Copies the exhibition, the first event of the third location, into the second
            // location's events.
            json.getJSONObject(1).getJSONArray("events").put(json.getJSONObject(2).getJSONArray("events").get(0))
            writeText(json.toString())
        }
        showMap(data)
        tap(marker("Kino Długa"))
        val list = find<RecyclerView>(R.id.card_list)
        val exhibition = "Bursztyn i światło – wystawa fotografii"
        val place = listOf("Kino Długa", "Długa 57, Gdańsk")
        // Compares the heading, then each row's texts: the place row, the exhibition at 10:00, and
        // the movie with its two screenings merged and listed in time order.
        assertEquals(
            listOf(
                "Wydarzenia: 2", place, listOf(exhibition, "10:00 - 18:00 · wystawy, spotkania", "wstęp wolny"),
                listOf("Ostatni rejs", "dramat · obyczajowy", "17:30, 20:15 (napisy)"),
            ),
            listOf(texts(find(R.id.card_heading)).single()) + (0 until list.childCount).map { texts(list.getChildAt(it)) },
        )
        // Row 2 is the movie, because row 0 is the place.
        list.getChildAt(2).performClick()
        settle()
        assertEquals(
            listOf("Szczegóły wydarzenia") + place + listOf(
                "Ostatni rejs", "dramat · obyczajowy", "Reżyseria: Anna Nowak", "2024", "Polska", "17:30", "20:15", "napisy",
                "Stary kapitan wypływa w swój ostatni rejs po Zatoce Gdańskiej.",
            ),
            texts(find(R.id.card_heading)) + texts(find(R.id.card_detail)),
        )
        // The second screening is 20:15; tapping it opens its ticket link in a VIEW intent.
        find<ViewGroup>(R.id.movie_screenings).getChildAt(1).performClick()
        val ticket = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://tickets.example/seanse/201-2015", ticket.action to ticket.dataString)
        find<View>(R.id.card_back).performClick()
        settle()
        // Back returns to the list heading, with the exhibition still in row 1.
        assertEquals(listOf("Wydarzenia: 2", exhibition), listOf(texts(find(R.id.card_heading)).single(), texts(list.getChildAt(1)).first()))
        list.getChildAt(1).performClick()
        settle()
        assertEquals(
            listOf(exhibition) + place + listOf(
                "10:00 - 18:00", "Ceny: wstęp wolny", "wystawy, spotkania", "fotografia · wystawa", "Zdjęcia bałtyckiego wybrzeża o świcie.",
            ),
            texts(find(R.id.card_detail)),
        )
        find<View>(R.id.card_close).performClick()
        settle()
        assertEquals(View.GONE, card.visibility)
    }

    @Test fun cameraGoesToTheFixAtThePermissionsZoomOrToTheFallback() {
        val fix = LatLng(54.52, 18.53)
        val locations = shadowOf(application.getSystemService(LocationManager::class.java))
        val cases = listOf(
            ACCESS_FINE_LOCATION to fix to CameraPosition(fix, 16f),
            ACCESS_COARSE_LOCATION to fix to CameraPosition(fix, 12f),
            ACCESS_FINE_LOCATION to null to basilica,
            null to fix to basilica,
        )
        app = TestApp(start = false)
        var controller: ActivityController<MainActivity>? = null
        // Each case grants at most one permission and sets or clears the last known fix on both
        // providers before a new activity starts.
        for ((grant, expected) in cases) {
            val (permission, at) = grant
            shadowOf(application).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
            permission?.let { shadowOf(application).grantPermissions(it) }
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                locations.setLastKnownLocation(provider, at?.let { Location(provider).apply { latitude = it.latitude; longitude = it.longitude } })
            }
            // The previous case's activity is destroyed before the next one is built.
            controller?.pause()?.stop()?.destroy()
            controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { show(it) }
            // A fine grant gives zoom 16 and a coarse one zoom 12; a missing fix or a missing
            // permission leaves the fallback camera.
            assertEquals(expected, map.cameraPosition)
        }
        // The last activity, which had no permission, asked for both location permissions in one
        // request.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        controller!!.pause().resume()
        // Pausing and resuming does not ask for the permissions again.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test fun aGestureBeforeTheFixKeepsTheCameraWhichSurvivesRestoring() {
        shadowOf(application).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(application.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 54.52; longitude = 18.53 })
        showMap(start = false)
        // The map arrives with the fix still queued behind it.
        activity.supportFragmentManager.executePendingTransactions()
        var found: GoogleMap? = null
        maps.getMapAsync { found = it }
        // Runs one main-looper task at a time, at most 100, and stops as soon as the map arrives.
        repeat(100) { if (found == null) shadowOf(Looper.getMainLooper()).runOneTask() }
        map = found!!
        // A drag made of a down, one move and an up.
        touch(Point(200, 400), Point(240, 430), Point(260, 460))
        val dragged = map.cameraPosition
        // Zoom 15 is the fallback zoom rather than the fix's 16, and the position has moved.
        // Together these show that the pending fix did not move the camera after the gesture.
        assertEquals(15f, dragged.zoom)
        assertNotEquals(basilica, dragged)
        restart()
        // The dragged camera is restored, rather than the fix or the fallback.
        assertEquals(dragged, map.cameraPosition)
    }
}

/*
 * Pins the map's marker rules to fixed inputs and expected numbers: grouping places by
 * coordinates, spreading a group's spider legs and keeping them on screen, choosing the side of
 * their labels, and picking a marker style from event categories. The helpers vary only the field
 * each test reads, with every other argument fixed. Robolectric runs the class so that
 * android.graphics.Point behaves as on a device.
 */
package pl.bralavel.events

import android.graphics.Point
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkerRulesTest {
    private fun event(category: String) = MapEvent(1, "e", null, category, emptyList(), null, null, null, null, "regular", 0)
    private fun place(lat: Double, lng: Double, vararg events: MapEvent) = EventLocation("L", lat, lng, null, null, events.toList())
    private fun xy(points: List<Point>) = points.map { it.x to it.y }

    @Test fun markersGroupByExactCoordinatesWithEvents() {
        // Boxed 0.0 and -0.0 are not equal, so a and b share one key only because markerGroups
        // folds the signed zeros together.
        val a = place(0.0, -0.0, event("inne"))
        val b = place(-0.0, 0.0, event("inne"))
        val groups = markerGroups(listOf(a, place(1.0, 2.0), b, place(1.0, 2.0, event("inne"))))
        assertEquals(listOf(0.0 to 0.0, 1.0 to 2.0), groups.keys.toList())
        assertEquals(listOf(a, b), groups[0.0 to 0.0])
    }

    @Test fun spiderLegsSpreadAroundTheGroup() {
        assertEquals(listOf(48 to -112, 96 to 64), xy(spiderOffsets(2, 2f)))
        // At scale 2, three legs lie 128 px and five lie 180 px from the centre, each within 1 px;
        // two legs get exact offsets instead.
        mapOf(3 to 128.0, 5 to 180.0).forEach { (count, radius) ->
            val offsets = spiderOffsets(count, 2f)
            assertEquals(count, offsets.toSet().size)
            offsets.forEach { assertEquals(radius, hypot(it.x.toDouble(), it.y.toDouble()), 1.0) }
        }
    }

    @Test fun spiderMovesOntoTheScreenOnlyWhenItFits() {
        val offsets = listOf(Point(-5, 0), Point(40, 20))
        val origin = Point(10, 990)
        // The raw points (5, 990) and (50, 1010) move by (27, -42), so the leftmost x becomes 32
        // and the lowest y becomes 968, each 32 px inside the screen's edges.
        assertEquals(listOf(32 to 948, 77 to 968), xy(spiderScreenPoints(origin, offsets, Point(1000, 1000), 1f)))
        // On a 100 by 0 screen the points stay at origin plus offset, with no shift.
        assertEquals(listOf(5 to 990, 50 to 1010), xy(spiderScreenPoints(origin, offsets, Point(100, 0), 1f)))
        assertTrue(spiderScreenPoints(origin, emptyList(), Point(1000, 1000), 1f).isEmpty())
    }

    @Test fun labelsFlipLeftAtTheEdgeOrWhenTheRightIsMoreCrowded() {
        val screen = Point(1000, 1000)
        fun left(x: Int, vararg others: Point) = spiderLabelLeft(Point(x, 500), 100f, 16f, others.toList(), screen)
        assertTrue(left(950))
        assertFalse(left(50, Point(100, 500)))
        // A neighbour 10 px off the row on the right flips the label left; a neighbour on each
        // side, or one 40 px lower, does not.
        assertTrue(left(500, Point(560, 510)))
        assertFalse(left(500, Point(560, 510), Point(440, 490)))
        assertFalse(left(500, Point(560, 540)))
    }

    @Test fun markerStyleFollowsASingleKnownCategory() {
        assertEquals(EventMarkerStyle.FILM, EventMarkerStyle.forEvents(listOf(event("film, kino"), event("film, kino"))))
        // Capitalised "Koncerty" gives OTHER; differing categories, or no events at all, give
        // MIXED.
        assertEquals(EventMarkerStyle.OTHER, EventMarkerStyle.forEvents(listOf(event("Koncerty"))))
        assertEquals(EventMarkerStyle.MIXED, EventMarkerStyle.forEvents(listOf(event("koncerty"), event("kulinaria"))))
        assertEquals(EventMarkerStyle.MIXED, EventMarkerStyle.forEvents(emptyList()))
    }
}

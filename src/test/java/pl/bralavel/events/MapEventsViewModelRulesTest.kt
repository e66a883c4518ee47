/*
 * Drives the card state of MapEventsViewModel directly, by setting locations and calling its open,
 * back, close and filter methods. It checks that an open card follows reloads and filter changes,
 * moving, going back or closing as its content disappears.
 */
package pl.bralavel.events

import androidx.lifecycle.SavedStateHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapEventsViewModelRulesTest {
    private val model = MapEventsViewModel(SavedStateHandle())
    private val card get() = model.card.value
    private fun event(id: Long, time: String, status: String = "regular", type: String = "regular_event") =
        MapEvent(id, "e$id", time, "koncerty", emptyList(), null, null, null, null, status, 0, type)
    private fun movie(time: String, status: String = "regular") = event(7, time, status, "movie_event")
    /**
     * Setting locations directly acts as a finished load, and the location is returned for use in
     * later calls.
     */
    private fun show(vararg events: MapEvent, name: String = "L") =
        EventLocation(name, 50.0, 19.9, null, null, events.toList(), 0).also { model.locations.value = listOf(it) }

    /**
     * Keeps visibleLocations observed for the whole test, so it stays active and recomputes when
     * the locations or the filter change.
     */
    @Before fun observe() = model.visibleLocations.observeForever {}

    @Test fun cardOpensGoesBackAndCloses() {
        model.openLocation(show(event(1, "20:00"), event(2, "10:00")))
        // The occurrences are ordered by start time, so 10:00 at index 1 comes first.
        assertEquals(listOf(1, 0), card!!.occurrences.map { it.index })
        // An index with no occurrence leaves the list shown.
        model.openOccurrence(5)
        assertNull(card!!.detail)
        model.openOccurrence(0)
        assertEquals(0, card!!.detail?.index)
        model.backToList()
        assertNull(card!!.detail)
        model.closeCard()
        // With the card closed, opening an occurrence does nothing.
        model.openOccurrence(0)
        assertNull(card)
    }

    @Test fun cardFollowsReloadsAndFilters() {
        // Only one event survives the standard filter, so the card opens straight at its detail
        // with no way back.
        model.openLocation(show(event(1, "20:00"), event(2, "10:00", "ignored")))
        assertEquals(0, card!!.detail?.index)
        assertFalse(card!!.canGoBack)
        // A reload with the same place name moves the card onto the new location object and
        // rebuilds its occurrences, while the detail stays on index 0.
        val reloaded = show(event(1, "20:00"), event(3, "09:00"))
        assertSame(reloaded, card!!.location)
        assertEquals(listOf(1, 0), card!!.occurrences.map { it.index })
        assertEquals(0, card!!.detail?.index)
        model.selectFilter(EventFilter.LIKED)
        assertEquals(emptyList<EventLocation>(), model.visibleLocations.value)
        assertNull(card)
        model.selectFilter(EventFilter.STANDARD)
        model.openLocation(reloaded)
        // A reload in which the open place's name no longer appears closes the card.
        show(event(1, "20:00"), name = "M")
        assertNull(card)
    }

    @Test fun aMovieStaysOpenWhenItsScreeningIsFilteredOut() {
        val open = show(movie("18:00"), movie("21:00"), event(1, "12:00"), event(2, "13:00"))
        model.openLocation(open)
        model.openOccurrence(0)
        show(movie("18:00", "ignored"), movie("21:00"), event(1, "12:00"), event(2, "13:00"))
        // The detail moves to the movie's remaining screening at index 1 instead of closing.
        assertEquals(1, card!!.detail?.index)
        assertTrue(card!!.detailItem!!.isMovie)
        model.openOccurrence(2)
        show(movie("18:00", "ignored"), movie("21:00"), event(1, "12:00", "ignored"), event(2, "13:00"))
        // The plain event has no other screening, so the card goes back to its list.
        assertNull(card!!.detail)
    }
}

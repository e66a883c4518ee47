/*
 * Checks the pure event-card rules without Android. These are which user statuses each filter
 * keeps, parsing a start time into minutes, and ordering occurrences. They also include merging
 * movie screenings into one card item, summarising screenings, and finding the item that a card's
 * detail points at.
 */
package pl.bralavel.events

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EventCardRulesTest {
    private fun event(id: Long, time: String? = null, status: String = "regular", type: String = "regular_event", tags: List<String>? = null) =
        MapEvent(id, "e$id", time, "koncerty", emptyList(), null, null, null, tags, status, 0, type)
    private fun place(vararg events: MapEvent) = EventLocation("L", 50.0, 19.9, null, null, events.toList())
    private fun movie(id: Long, time: String) = event(id, time, type = "movie_event")
    /**
     * Each occurrence keeps its position in this list as its index, 0 to 4, and later assertions
     * refer to those indexes.
     */
    private val occurrences = listOf(movie(7, "20:00"), event(1), movie(7, "10:00"), movie(8, "12:00"), event(2))
        .mapIndexed(::EventOccurrence)

    @Test fun filtersFollowTheUserStatus() {
        val statuses = listOf("regular", "liked", "ignored", "filtered_out", "other")
        fun kept(filter: EventFilter) = statuses.filter { filter.includes(event(1, status = it)) }
        assertEquals(listOf("regular", "liked"), kept(EventFilter.STANDARD))
        assertEquals(listOf("liked"), kept(EventFilter.LIKED))
        // ALL keeps every known status but drops an unknown one.
        assertEquals(statuses.take(4), kept(EventFilter.ALL))
        val places = listOf(place(event(1, status = "ignored")), place(event(2), event(3, status = "ignored")))
        // A location whose events are all filtered out is dropped rather than kept empty.
        assertEquals(listOf(listOf(2L)), filteredLocations(places, EventFilter.STANDARD).map { it.events.map(MapEvent::id) })
    }

    @Test fun startMinutesAcceptOnlyValidTimes() {
        assertEquals(1110, eventStartMinutes(" 18:30 - 20:00 "))
        // Every malformed or out-of-range time returns Int.MAX_VALUE, so it sorts last. This
        // includes a one-digit hour and an end past 23:59.
        listOf(null, "24:00", "12:60", "18:30 - 24:10", "18:30 - 20:60", "8:30", "18:30 -")
            .forEach { assertEquals("$it", Int.MAX_VALUE, eventStartMinutes(it)) }
    }

    @Test fun occurrencesAreFilteredAndSortedWithTheirIndex() {
        val place = place(event(1, "20:00"), event(2, "09:00", "ignored"), event(3), event(4, "09:15"))
        // 09:15 at index 3 comes first, then 20:00 at index 0, then the untimed event; the ignored
        // 09:00 event is removed.
        assertEquals(listOf(3 to 4L, 0 to 1L, 2 to 3L), visibleOccurrences(place, EventFilter.STANDARD).map { it.index to it.event.id })
    }

    @Test fun moviesMergeAtTheirEarliestScreening() {
        // Movie 7's two screenings merge under its earliest one, 10:00 at index 2. Movie 8 at
        // 12:00 follows, then the untimed events in index order.
        assertEquals(listOf(listOf(2, 0), listOf(3), listOf(1), listOf(4)),
            groupCardItems(occurrences).map { item -> item.screenings.map { it.index } })
        val tagged = listOf(event(1, "18:00", tags = listOf("PL", " ", "3D")), event(1, " ", tags = listOf(" ")))
        // Blank tags are dropped, and a blank time shows as a dash.
        assertEquals("18:00 (PL, 3D), —", screeningSummary(tagged.mapIndexed(::EventOccurrence)))
    }

    @Test fun cardContentFindsTheDetailItem() {
        val place = place()
        EventCardContent(place, occurrences, null).run { assertNull(detailItem); assertFalse(canGoBack) }
        EventCardContent(place, occurrences, occurrences[0]).run { assertEquals(listOf(2, 0), detailItem?.screenings?.map { it.index }); assertTrue(canGoBack) }
        // An occurrence that is not in the list gives no detail item.
        EventCardContent(place, occurrences, EventOccurrence(9, event(9))).run { assertNull(detailItem) }
        // With a single occurrence there is no list to go back to.
        EventCardContent(place, occurrences.take(1), occurrences[0]).run { assertEquals(7L, detailItem?.event?.id); assertFalse(canGoBack) }
    }
}

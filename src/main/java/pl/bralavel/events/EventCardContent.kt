/*
 * Pairs a location with its occurrences and an optional opened occurrence; items are grouped once
 * at construction, the rest computed per read.
 */
package pl.bralavel.events

data class EventCardContent(
    val location: EventLocation,
    val occurrences: List<EventOccurrence>,
    val detail: EventOccurrence?,
) {
    val items = groupCardItems(occurrences)
    val detailItem get() = items.firstOrNull { item ->
        item.screenings.any { it.index == detail?.index }
    }
    val canGoBack get() = detail != null && items.size > 1
}

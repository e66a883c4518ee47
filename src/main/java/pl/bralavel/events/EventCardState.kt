/*
 * Sorts occurrences by parsed start time, groups movie screenings into shared card items by event
 * id, and formats screening summaries.
 */
package pl.bralavel.events

/**
 * Accepts "HH:MM" or "HH:MM - HH:MM" with two-digit fields only; "9:00" does not match and sorts
 * last.
 */
private val startTime = Regex("""^(\d{2}):(\d{2})(?:\s*-\s*\d{2}:\d{2})?$""")

// Minutes after midnight of the start time; Int.MAX_VALUE when missing or malformed, so such events sort last.
fun eventStartMinutes(time: String?) =
    time?.trim()?.let { value ->
        val match = startTime.matchEntire(value) ?: return@let Int.MAX_VALUE
        val hour = match.groupValues[1].toInt()
        val minute = match.groupValues[2].toInt()
        // The end time is checked too, so "18:00 - 25:00" gives Int.MAX_VALUE even though the
        // start is valid.
        val end = value.substringAfter('-', "").trim()
        if (end.isNotEmpty()) {
            val (endHour, endMinute) = end.split(':').map(String::toInt)
            if (endHour !in 0..23 || endMinute !in 0..59) return@let Int.MAX_VALUE
        }
        if (hour !in 0..23 || minute !in 0..59) return@let Int.MAX_VALUE
        hour * 60 + minute
    } ?: Int.MAX_VALUE

/**
 * The index is the position in location.events before filtering, the same key used to find the
 * opened occurrence.
 */
fun visibleOccurrences(location: EventLocation, filter: EventFilter) =
    location.events.mapIndexedNotNull { index, event ->
        if (filter.includes(event)) EventOccurrence(index, event) else null
    }.sortedBy { eventStartMinutes(it.event.time) }

/**
 * Each non-movie is its own item; the earliest screening of a movie id emits all screenings with
 * that id, and later ones are dropped. E.g. a movie at 18:00 and 20:00 plus a concert at 19:00
 * give [movie(18:00, 20:00), concert].
 */
fun groupCardItems(occurrences: List<EventOccurrence>): List<EventCardItem> {
    val ordered = occurrences.sortedBy { eventStartMinutes(it.event.time) }
    val movieScreenings = ordered
        .filter { it.event.type == "movie_event" }
        .groupBy { it.event.id }
    val emittedMovies = mutableSetOf<Long?>()
    return ordered.mapNotNull { occurrence ->
        when {
            occurrence.event.type != "movie_event" -> EventCardItem(listOf(occurrence))
            emittedMovies.add(occurrence.event.id) -> EventCardItem(movieScreenings.getValue(occurrence.event.id))
            else -> null
        }
    }
}

/**
 * E.g. time "18:00" with tags ["PL"] gives "18:00 (PL)", and a blank time shows "—".
 */
fun screeningSummary(screenings: List<EventOccurrence>) =
    screenings.joinToString(", ") { occurrence ->
        val tags = occurrence.event.tags.orEmpty().filter { it.isNotBlank() }
        (occurrence.event.time?.takeIf { it.isNotBlank() } ?: "—") +
            if (tags.isEmpty()) "" else tags.joinToString(", ", " (", ")")
    }

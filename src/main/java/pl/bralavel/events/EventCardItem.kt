/*
 * Groups one or more screenings of one event; every property reads the first screening, so
 * screenings must be non-empty.
 */
package pl.bralavel.events

data class EventCardItem(val screenings: List<EventOccurrence>) {
    val event get() = screenings.first().event
    val isMovie get() = event.type == "movie_event"
    val movie get() = event.movieDetails
    val title get() = if (isMovie) movie?.title?.takeIf { it.isNotBlank() } ?: event.name else event.name
    val image get() = event.imageUrl
}

/*
 * Each filter admits a fixed set of userStatus values, and a status outside the ALL set passes no
 * filter.
 */
package pl.bralavel.events

enum class EventFilter {
    STANDARD,
    LIKED,
    ALL;

    fun includes(event: MapEvent) = when (this) {
        STANDARD -> event.userStatus == "regular" || event.userStatus == "liked"
        LIKED -> event.userStatus == "liked"
        ALL -> event.userStatus in setOf("filtered_out", "liked", "regular", "ignored")
    }
}

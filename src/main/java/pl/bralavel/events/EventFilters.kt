/*
 * Keeps only admitted events per location and drops locations left empty; Java callers see
 * EventFilterKt.
 */
@file:JvmName("EventFilterKt")

package pl.bralavel.events

fun filteredLocations(locations: List<EventLocation>, filter: EventFilter) =
    locations.mapNotNull { location ->
        location.copy(events = location.events.filter(filter::includes)).takeIf { it.events.isNotEmpty() }
    }

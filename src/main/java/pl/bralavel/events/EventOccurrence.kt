/*
 * Pairs a MapEvent with an integer index in a data class.
 */
package pl.bralavel.events

data class EventOccurrence(val index: Int, val event: MapEvent)

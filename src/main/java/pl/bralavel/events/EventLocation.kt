/*
 * A named place with coordinates, optional street and city, and the events held there.
 */
package pl.bralavel.events

data class EventLocation(
  val name: String,
  val latitude: Double,
  val longitude: Double,
  val city: String?,
  val street: String?,
  val events: List<MapEvent>,
  val sourceIndex: Int = -1,
)

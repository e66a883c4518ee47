/*
 * Holds one event as an immutable value. Optional details are nullable, and type, tickets link,
 * movie details and image orientation fall back to defaults when omitted.
 */
package pl.bralavel.events

data class MapEvent(
    val id: Long,
    val name: String,
    val time: String?,
    val category: String,
    val subcategories: List<String>,
    val imageUrl: String?,
    val description: String?,
    val prices: String?,
    val tags: List<String>?,
    val userStatus: String,
    val priority: Int,
    val type: String = "regular_event",
    val ticketsLink: String? = null,
    val movieDetails: MovieDetails? = null,
    val imageOrientation: String? = null,
)

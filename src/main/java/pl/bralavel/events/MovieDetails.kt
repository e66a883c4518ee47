/*
 * Holds one movie's descriptive fields as an immutable value; every field is optional, with absent
 * text as null and absent collections as empty lists.
 */
package pl.bralavel.events

/**
 * Since every parameter has a default, callers can build an instance from any subset of named
 * arguments, and the generated equals and copy cover all thirteen properties.
 */
data class MovieDetails(
    val title: String? = null,
    val image: String? = null,
    val genres: List<String> = emptyList(),
    val countries: List<String> = emptyList(),
    val directors: List<String> = emptyList(),
    val description: String? = null,
    val releaseYear: String? = null,
    val link: String? = null,
    val filmwebUrl: String? = null,
    val identifier: String? = null,
    val releaseDates: List<String> = emptyList(),
    val screenwriters: List<String> = emptyList(),
    val ageRestriction: String? = null
)

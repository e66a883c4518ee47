/*
 * Turns a JSON array of locations into EventLocation objects, each carrying its parsed MapEvents,
 * and rejects any location whose coordinates are non-finite or out of range. Private helpers map
 * absent or JSON-null keys to null, map missing arrays to empty lists, and drop null and blank
 * array entries. identity builds an equality key for a location, so a selection can be found again
 * after a reload. resolveEventImages then rewrites each event's image path against a base URL,
 * keeping only http or https results.
 */
package pl.bralavel.events

import java.net.MalformedURLException
import java.net.URL

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun parseEventLocations(body: String): List<EventLocation> {
    // Throws JSONException when the body is not a top-level JSON array, and any missing required
    // key below also throws, so one malformed location fails the whole parse.
    val array = JSONArray(body)
    return buildList {
        for (locationIndex in 0 until array.length()) {
            val location = array.getJSONObject(locationIndex)
            val latitude = location.getDouble("latitude")
            val longitude = location.getDouble("longitude")
            // This throws IllegalArgumentException rather than JSONException, so callers must
            // catch both; latitude 91.0 or a NaN longitude rejects the entire response.
            require(latitude.isFinite() && latitude in -90.0..90.0 && longitude.isFinite() && longitude in -180.0..180.0) { "Invalid coordinates" }
            val address = location.getJSONObject("address")
            val occurrences = location.getJSONArray("events")
            add(
                EventLocation(
                    events = buildList {
                        for (occurrenceIndex in 0 until occurrences.length()) {
                            val event = occurrences.getJSONObject(occurrenceIndex)
                            // Optional fields become null when absent or JSON null, "type" falls
                            // back to "regular_event", and movieDetails is built only when
                            // "movie_details" holds an object.
                            add(
                                MapEvent(
                                    id = event.getLong("id"),
                                    name = event.getString("name"),
                                    time = event.nullableString("time"),
                                    category = event.getString("category"),
                                    subcategories = event.getJSONArray("subcategories").strings(),
                                    imageUrl = event.nullableString("image_url"),
                                    description = event.nullableString("description"),
                                    prices = event.nullableString("prices"),
                                    tags = if (event.isNull("tags")) null else event.getJSONArray("tags").strings(),
                                    userStatus = event.getString("user_status"),
                                    priority = event.getInt("priority"),
                                    type = event.nullableString("type") ?: "regular_event",
                                    ticketsLink = event.nullableString("tickets_link"),
                                    movieDetails = event.optJSONObject("movie_details")?.let { details ->
                                        MovieDetails(
                                            title = details.nullableString("title"),
                                            image = details.nullableString("image"),
                                            genres = details.stringList("genres"),
                                            countries = details.stringList("countries"),
                                            directors = details.stringList("directors"),
                                            description = details.nullableString("description"),
                                            releaseYear = details.nullableString("release_year"),
                                            link = details.nullableString("link"),
                                            filmwebUrl = details.nullableString("filmweb_url"),
                                            identifier = details.nullableString("identifier"),
                                            releaseDates = details.stringList("release_dates"),
                                            screenwriters = details.stringList("screenwriters"),
                                            ageRestriction = details.nullableString("age_restriction"),
                                        )
                                    },
                                    imageOrientation = event.nullableString("image_orientation"),
                                ),
                            )
                        }
                    },
                    name = location.getString("location_name"),
                    latitude = latitude,
                    longitude = longitude,
                    city = address.nullableString("city"),
                    street = address.nullableString("street"),
                    sourceIndex = locationIndex,
                ),
            )
        }
    }
}

/**
 * isNull is true for both a missing key and JSON null, so getString runs only when a value is
 * present.
 */
private fun JSONObject.nullableString(key: String) = if (isNull(key)) null else getString(key)

private fun JSONArray.strings() = buildList {
    for (index in 0 until length()) {
        // For example, ["a", null, " ", "b"] yields ["a", "b"].
        if (!isNull(index)) optString(index).takeIf(String::isNotBlank)?.let(::add)
    }
}

/**
 * A missing or non-array key gives an empty list instead of throwing, unlike the required
 * "subcategories" read above.
 */
private fun JSONObject.stringList(key: String) = optJSONArray(key)?.strings() ?: emptyList()

/**
 * The values are compared with list equality, and sourceIndex is the position in the response, so
 * two locations with the same name and coordinates still get different keys.
 */
fun EventLocation.identity(): List<Any?> = listOf(sourceIndex, latitude, longitude, name, city, street)

/**
 * This builds new location and event copies and leaves the input list unchanged.
 */
fun resolveEventImages(locations: List<EventLocation>, baseUrl: URL) = locations.map { location ->
    location.copy(events = location.events.map { occurrence ->
        occurrence.copy(imageUrl = resolveEventImageUrl(occurrence.imageUrl, baseUrl))
    })
}

fun resolveEventImageUrl(value: String?, baseUrl: URL) = value?.takeIf(String::isNotBlank)?.let { path ->
    try {
        URL(baseUrl, path)
            .takeIf { it.protocol == "http" || it.protocol == "https" }
            ?.toExternalForm()
    } catch (e: MalformedURLException) {
        // URL throws for an unknown protocol or a malformed spec; that case becomes a null image.
        null
    }
}

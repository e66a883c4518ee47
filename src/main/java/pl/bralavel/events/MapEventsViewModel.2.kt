package pl.bralavel.events

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

fun eventsApiUrl(startLocation: String): URL = URL(URL(startLocation), "/events/api/v1/public_events")

fun fetchEventLocations(url: URL, cookies: String): List<EventLocation> {
    val connection = url.openConnection() as HttpURLConnection

    return try {
        connection.apply {
            requestMethod = "GET"
            // A 3xx response is not followed and then fails the status check.
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cookie", cookies)
        }

        if (connection.responseCode !in 200..299) throw IOException("Events request failed")

        // Parameters such as charset are dropped, and a missing header fails the check.
        val contentType = connection.contentType?.substringBefore(';')?.trim()
        if (!contentType.equals("application/json", ignoreCase = true)) {
            throw IOException("Expected JSON events response")
        }

        connection.inputStream.bufferedReader().use { reader ->
            resolveEventImages(parseEventLocations(reader.readText()), URL(url, "/"))
        }
    } finally {
        connection.disconnect()
    }
}

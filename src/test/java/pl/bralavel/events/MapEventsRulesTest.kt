/*
 * Checks the events API helpers. parseEventLocations turns the JSON body into EventLocation and
 * MapEvent values and rejects the whole body when one location or event is bad.
 * resolveEventImageUrl resolves image addresses against a base, and eventsApiUrl derives the API
 * address from a start URL. fetchEventLocations performs the request and is tested against a local
 * HttpServer that gives one fixed answer per path.
 */
package pl.bralavel.events

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapEventsRulesTest {
    /**
     * Its subcategories mix null and blank entries, and its image path is relative.
     */
    private val event = """{"id":1,"name":"A","category":"koncerty","subcategories":["x",null," ","y"],"user_status":"regular",
        "priority":2,"tags":null,"image_url":"img/a.jpg"}"""
    private val movie = """{"id":2,"name":"M","time":"18:00","category":"film, kino","subcategories":[],"user_status":"liked",
        "priority":1,"tags":["PL",""],"type":"movie_event","movie_details":{"title":"T","genres":["g",null],"countries":"PL"}}"""

    /**
     * Each parameter can be swapped for a bad value; an empty address removes the address key
     * entirely.
     */
    private fun body(lat: Any = 50.0, address: String = """"address":{"city":null},""", events: String = "$event,$movie") =
        """[{"latitude":$lat,"longitude":19.9,"location_name":"L",$address"events":[$events]}]"""

    @Test fun parsesLocationsAndRejectsTheWholeBodyOnABadOne() {
        val location = parseEventLocations(body()).single()
        assertEquals(listOf("L", 50.0, 19.9, null, null, 0), location.run { listOf(name, latitude, longitude, city, street, sourceIndex) })
        val (first, second) = location.events
        // Null and blank subcategories are dropped, a missing type becomes regular_event, and a
        // missing time stays null.
        assertEquals(listOf(listOf("x", "y"), null, null, "regular_event", null), first.run { listOf(subcategories, tags, time, type, movieDetails) })
        // A blank tag and a null genre are dropped, and countries given as a string rather than an
        // array come out empty.
        assertEquals(listOf(listOf("PL"), "movie_event", "T", listOf("g"), emptyList<String>()),
            second.run { listOf(tags, type, movieDetails?.title, movieDetails?.genres, movieDetails?.countries) })
        // A missing address, a missing event name or a latitude of 90.5 each fail the whole parse
        // instead of skipping that entry.
        assertThrows(JSONException::class.java) { parseEventLocations(body(address = "")) }
        assertThrows(JSONException::class.java) { parseEventLocations(body(events = event.replace("\"name\":\"A\",", ""))) }
        assertThrows(IllegalArgumentException::class.java) { parseEventLocations(body(lat = 90.5)) }
    }

    @Test fun imageUrlsResolveAgainstTheBaseAndKeepOnlyHttp() {
        val base = URL("https://app.events.example/api/")
        assertNull(resolveEventImageUrl(null, base))
        assertNull(resolveEventImageUrl(" ", base))
        // The base ends with a slash, so a relative path goes under /api/, while a path starting
        // with "/" replaces it.
        assertEquals("https://app.events.example/api/img/a.jpg", resolveEventImageUrl("img/a.jpg", base))
        assertEquals("https://app.events.example/a.jpg", resolveEventImageUrl("/a.jpg", base))
        assertEquals("http://cdn.example/a.jpg", resolveEventImageUrl("http://cdn.example/a.jpg", base))
        // Addresses with the ftp and javascript schemes are rejected, while both http and https
        // are kept.
        assertNull(resolveEventImageUrl("ftp://cdn.example/a.jpg", base))
        assertNull(resolveEventImageUrl("javascript:alert(1)", base))
        // The start URL's path and query are replaced: /events/all?x=1 on port 3000 gives
        // /events/api/v1/public_events on the same host and port.
        assertEquals(URL("http://127.0.0.1:3000/events/api/v1/public_events"), eventsApiUrl("http://127.0.0.1:3000/events/all?x=1"))
    }

    @Test fun fetchNeedsA2xxJsonAnswerAndDoesNotFollowRedirects() {
        // The first type checks that the content-type test ignores case and parameters.
        val responses = mapOf("/ok" to (200 to "Application/JSON; charset=utf-8"), "/html" to (200 to "text/html"),
            "/fail" to (500 to "application/json"), "/moved" to (302 to "application/json"))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, type) = responses.getValue(exchange.requestURI.path)
            // The real body is sent only when the Cookie header is exactly the string passed in,
            // so the first fetch also proves the cookie is sent as given.
            val bytes = (if (exchange.requestHeaders.getFirst("Cookie") == "s=1") body() else "[]").toByteArray()
            // Every answer carries a Location pointing to /ok, so /moved would succeed if
            // redirects were followed.
            exchange.responseHeaders.run { add("Content-Type", type); add("Location", "/ok") }
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val url = { path: String -> URL("http://127.0.0.1:${server.address.port}$path") }
            val events = fetchEventLocations(url("/ok"), "s=1").single().events
            // The image path resolves against the fetched URL, and the movie has no image.
            assertEquals(listOf(url("/img/a.jpg").toString(), null), events.map { it.imageUrl })
            listOf("/html", "/fail", "/moved").forEach { path ->
                assertThrows(path, IOException::class.java) { fetchEventLocations(url(path), "s=1") }
            }
        } finally {
            server.stop(0)
        }
    }
}

/*
 * Pins how nativeSessionDestination picks the page a native session starts at, from a response's
 * status code and Location header. Only a 302 or a 303 with a non-blank location on the start
 * origin moves it, and any other status keeps the start. A location off that origin throws
 * IOException.
 */
package pl.bralavel.events

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NativeSessionRulesTest {
    private val start = "https://app.events.example"

    @Test fun onlyASameOrigin302Or303MovesTheStart() {
        assertEquals(start, nativeSessionDestination(start, 200, "/events"))
        assertEquals(start, nativeSessionDestination(start, 301, "/events"))
        assertEquals(start, nativeSessionDestination(start, 302, " "))
        assertEquals(start, nativeSessionDestination(start, 303, null))
        assertEquals("$start/events", nativeSessionDestination(start, 302, "/events"))
        assertEquals("$start/events/all", nativeSessionDestination(start, 303, "$start/events/all"))
        // A same-origin location is returned exactly as written; neither host case nor a default
        // port written on either side breaks the match.
        assertEquals("https://APP.events.example:443/e", nativeSessionDestination(start, 302, "https://APP.events.example:443/e"))
        assertEquals("http://127.0.0.1/e", nativeSessionDestination("http://127.0.0.1:80", 302, "http://127.0.0.1/e"))
    }

    @Test fun aRedirectOffTheOriginThrows() {
        // Each of these throws: another host, a protocol-relative host, a change of scheme or
        // port, user info, or a path that cannot be parsed.
        listOf(
            "https://other.example/e", "//other.example/e", "http://app.events.example/e",
            "https://app.events.example:8443/e", "https://user@app.events.example/e", "/a b",
        ).forEach { location ->
            assertThrows(location, IOException::class.java) { nativeSessionDestination(start, 302, location) }
        }
    }
}

/*
 * Maps same-origin URLs to named section groups, so navigation can tell whether a move stays
 * within one section. group() parses the location, checks scheme, host, port and absent user info
 * against the start origin, and then matches the raw path with or without a trailing slash.
 * isWithinGroup compares the groups of two URLs.
 */
package pl.bralavel.events

import java.net.URI

class NavigationGroups(startLocation: String) {
    /**
     * An unparseable start location makes construction throw URISyntaxException.
     */
    private val origin = URI(startLocation)

    fun group(location: String): String? {
        val parsed = try {
            URI(location)
        } catch (error: Exception) {
            // An unparseable location gets no group instead of throwing.
            return null
        }
        val sameOrigin = parsed.scheme.equals(origin.scheme, true) &&
            parsed.host.equals(origin.host, true) &&
            port(parsed) == port(origin) &&
            parsed.rawUserInfo == null
        if (!sameOrigin) return null
        return when (parsed.rawPath) {
            "", "/", "/events", "/events/" -> "events-main"
            "/events/all", "/events/all/" -> "events-all"
            "/events/liked", "/events/liked/" -> "events-liked"
            "/events/latest", "/events/latest/" -> "events-latest"
            "/events/ignored", "/events/ignored/" -> "events-ignored"
            "/settings", "/settings/" -> "settings"
            else -> null
        }
    }

    fun isWithinGroup(current: String, next: String): Boolean {
        // Two ungrouped URLs are never treated as the same group, because a null current group
        // returns false before any comparison.
        val currentGroup = group(current) ?: return false
        return currentGroup == group(next)
    }

    // Effective port, falling back to the scheme's default when none is given.
    private fun port(uri: URI): Int =
        if (uri.port >= 0) uri.port else when (uri.scheme?.lowercase()) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
}

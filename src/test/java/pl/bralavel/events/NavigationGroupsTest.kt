/*
 * Pins how NavigationGroups maps URLs on the start origin to named screen groups, and when a
 * navigation stays inside one group. A query, a fragment or a trailing slash leaves the group
 * unchanged, and host case and the default port are ignored. A URL that is off the origin, deeper,
 * unparsable or relative has no group.
 */
package pl.bralavel.events

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationGroupsTest {
    private val start = "https://app.events.example"
    private val groups = NavigationGroups(start)

    @Test fun groupsAreThePathsOfTheStartOrigin() {
        mapOf(
            "" to "events-main", "/" to "events-main", "/events/" to "events-main", "/events/all?page=2#x" to "events-all",
            "/events/liked" to "events-liked", "/events/latest/" to "events-latest", "/events/ignored" to "events-ignored",
            "/settings" to "settings",
        ).forEach { (path, group) -> assertEquals(path, group, groups.group(start + path)) }
        assertEquals("events-main", groups.group("HTTPS://App.Events.Example:443/events"))
        listOf(
            "$start/events/42", "$start/events/all/x", "http://app.events.example/events", "https://app.events.example:8443/events",
            "https://other.example/events", "https://u@app.events.example/events", "$start/a b", "/events",
        ).forEach { assertNull(it, groups.group(it)) }
    }

    @Test fun withinGroupNeedsTheSameGroupAndAGroupedCurrent() {
        assertTrue(groups.isWithinGroup("$start/events", "$start/?tab=1"))
        // Two different groups do not count as one group, even though both paths sit under
        // /events.
        assertFalse(groups.isWithinGroup("$start/events", "$start/events/all"))
        assertFalse(groups.isWithinGroup("$start/events", "$start/events/42"))
        // Two ungrouped URLs do not count as one group, even though both give null.
        assertFalse(groups.isWithinGroup("$start/events/41", "$start/events/42"))
    }
}

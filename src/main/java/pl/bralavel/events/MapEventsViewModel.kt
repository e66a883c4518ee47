/*
 * Holds the loaded event locations, a filter kept in SavedStateHandle, the filtered visible list
 * and the state of an open location card. load fetches once through the WebView session cookie on
 * the IO dispatcher, then stores either the result or an empty list in locations. A change to
 * locations or the filter recomputes visibleLocations and calls updateCard. The card tracks its
 * location by identity and its occurrence by index, and scroll positions reset whenever the shown
 * list or detail changes.
 */
package pl.bralavel.events

import android.os.Parcelable
import android.webkit.CookieManager

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MapEventsViewModel(
    private val state: SavedStateHandle,
) : ViewModel() {
    val locations = MutableLiveData<List<EventLocation>>()
    /**
     * The filter is stored under a saved-state key so it survives process recreation, and
     * selectFilter writes through state so this LiveData emits.
     */
    val filter = state.getLiveData("event_filter", EventFilter.STANDARD)

    val card = MutableLiveData<EventCardContent?>(null)
    /**
     * MediatorLiveData calls its sources only while it has active observers, so filter or reload
     * changes reach updateCard only when visibleLocations is observed.
     */
    val visibleLocations = MediatorLiveData<List<EventLocation>>().apply {
        fun update() {
            value = filteredLocations(locations.value.orEmpty(), filter.value ?: EventFilter.STANDARD)
            updateCard()
        }
        addSource(locations) { update() }
        addSource(filter) { update() }
    }

    /**
     * Stored as an identity key rather than the object, because a reload creates new EventLocation
     * instances.
     */
    private var selectedLocation: List<Any?>? = null
    private var selectedOccurrence: Int? = null
    var listScrollState: Parcelable? = null
    var detailScrollY = 0
    /**
     * Set before the fetch and never reset, so a failed load is not retried by this view model.
     */
    private var requested = false

    fun selectFilter(value: EventFilter) {
        if (filter.value != value) state.set("event_filter", value)
    }

    fun openLocation(location: EventLocation) {
        selectedLocation = location.identity()
        selectedOccurrence = null
        listScrollState = null
        detailScrollY = 0
        updateCard()
    }

    fun openOccurrence(index: Int) {
        val current = card.value ?: return
        // Indices that are not in the current card are ignored.
        if (current.occurrences.any { it.index == index }) {
            selectedOccurrence = index; detailScrollY = 0; updateCard()
        }
    }

    fun backToList() {
        if (card.value?.canGoBack == true) { selectedOccurrence = null; detailScrollY = 0; updateCard() }
    }

    fun closeCard() {
        selectedLocation = null; selectedOccurrence = null; listScrollState = null; detailScrollY = 0; card.value = null
    }

    private fun updateCard() {
        val identity = selectedLocation ?: return
        val location = locations.value.orEmpty().firstOrNull { it.identity() == identity }
        val occurrences = location?.let { visibleOccurrences(it, filter.value ?: EventFilter.STANDARD) }.orEmpty()
        // The card closes when its location has vanished or the filter hides all of its
        // occurrences.
        if (location == null || occurrences.isEmpty()) return closeCard()

        val previous = card.value
        // The list scroll position is reset when the set of listed occurrence indices changes.
        if (previous?.occurrences?.map { it.index } != occurrences.map { it.index }) listScrollState = null
        val requested = occurrences.find { it.index == selectedOccurrence }
        val groups = groupCardItems(occurrences)
        // When the selected screening is no longer visible, keep showing the same movie if it is still listed.
        val preserved = if (
            requested == null && selectedOccurrence != null &&
            previous?.detailItem?.isMovie == true
        ) groups.firstOrNull { group ->
            group.isMovie && previous.detailItem?.event?.let { group.event.id == it.id } == true
        }?.screenings?.first() else null
        // A single group opens its first screening directly; otherwise the request or the
        // preserved movie wins, or else null shows the list. For example, if selected index 5 is
        // now filtered out but movie id 42 still lists screenings [7, 9], index 7 is resolved.
        val resolved = if (groups.size == 1) groups.single().screenings.first() else requested ?: preserved
        selectedOccurrence = resolved?.index
        if (previous?.detail?.index != resolved?.index) detailScrollY = 0
        card.value = EventCardContent(location, occurrences, resolved)
    }

    fun load(startLocation: String) {
        if (requested) return
        requested = true
        viewModelScope.launch {
            // CancellationException is rethrown so the coroutine cancels normally; any other
            // failure, including a missing cookie, stores an empty list.
            try {
                val url = eventsApiUrl(startLocation)
                val cookie = CookieManager.getInstance().getCookie(url.toString())
                if (cookie.isNullOrBlank()) throw IOException("Missing WebView session")
                locations.value = withContext(Dispatchers.IO) { fetchEventLocations(url, cookie) }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { locations.value = emptyList() }
        }
    }
}

fun eventsApiUrl(startLocation: String): URL = URL(URL(startLocation), "/events/api/v1/public_events")

fun fetchEventLocations(url: URL, cookies: String): List<EventLocation> {
    // The network calls below block, so this must run off the main thread, as load does with
    // Dispatchers.IO.
    val connection = url.openConnection() as HttpURLConnection

    return try {
        connection.apply {
            requestMethod = "GET"
            // Redirects are not followed, so a 3xx response falls outside 200..299 and fails.
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cookie", cookies)
        }

        if (connection.responseCode !in 200..299) throw IOException("Events request failed")

        // Parameters such as "; charset=utf-8" are stripped, and a missing content type fails the
        // check.
        val contentType = connection.contentType?.substringBefore(';')?.trim()
        if (!contentType.equals("application/json", ignoreCase = true)) {
            throw IOException("Expected JSON events response")
        }

        // Image paths are resolved against the root of the API host.
        connection.inputStream.bufferedReader().use { reader ->
            resolveEventImages(parseEventLocations(reader.readText()), URL(url, "/"))
        }
    } finally {
        // Runs after success and after every exception, so the connection is always released.
        connection.disconnect()
    }
}

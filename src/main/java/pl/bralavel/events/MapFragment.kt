/*
 * Shows events on a Google map with a filter selector, event markers and a floating event card,
 * all fed by MapEventsViewModel LiveData. The view model is the shared state: its filter and card
 * observers update the RadioGroup, EventMarkerRenderer and EventCardController, while radio
 * changes and marker taps call back into it. The camera is placed once per saved state:
 * getMapAsync restores a saved position or the default, then updateLocation asks for permissions
 * and requests one fix, and finishInitialLocation moves the camera and sets initialized. The
 * camera position and whether permissions were already asked survive recreation in the saved
 * instance state.
 */
package pl.bralavel.events

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapColorScheme
import com.google.android.gms.tasks.CancellationTokenSource

import dev.fenlario.navigation.destinations.FenlarioDestinationDeepLink
import dev.fenlario.navigation.fragments.FenlarioFragment

@FenlarioDestinationDeepLink(uri = "fenlario://fragment/map")
class MapFragment : FenlarioFragment() {

    /**
     * Null until getMapAsync delivers and again after onDestroyView; updateLocation and
     * finishInitialLocation return early while it is null.
     */
    private var map: GoogleMap? = null
    private var markerRenderer: EventMarkerRenderer? = null
    private var eventCard: EventCardController? = null
    /**
     * Last known camera, restored from the bundle and refreshed from the map only once initialized
     * is true.
     */
    private var camera: CameraPosition? = null
    private lateinit var events: MapEventsViewModel
    /**
     * Non-null while a current-location request is running; it blocks a second request and tells a
     * completion which request is still current.
     */
    private var locationRequest: CancellationTokenSource? = null
    /**
     * Set once the camera has its starting target, whether restored, taken over by a gesture or
     * placed by finishInitialLocation; after that no fix is requested.
     */
    private var initialized = false
    /**
     * Keeps the system prompt to one launch per saved state, so a denial does not re-prompt on
     * every resume.
     */
    private var permissionRequested = false
    /**
     * Registered as a field initializer so it exists before the fragment is created; the callback
     * ignores the result map because updateLocation re-checks both permissions itself.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        updateLocation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        events = ViewModelProvider(this)[MapEventsViewModel::class.java]
        camera = savedInstanceState?.getParcelable(STATE_CAMERA)
        // A restored camera means the starting position was already settled, so no new location
        // fix is wanted.
        initialized = camera != null
        permissionRequested = savedInstanceState?.getBoolean(STATE_PERMISSION_REQUESTED) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Wrapping the context applies the map theme to this layout only, not to the hosting
        // activity.
        val themedInflater = inflater.cloneInContext(
            ContextThemeWrapper(requireContext(), R.style.Theme_KuseEvents_Map)
        )
        return themedInflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyWebInsets(view)
        val mapFragment = childFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment
        val modes = view.findViewById<RadioGroup>(R.id.event_filters)
        events.filter.observe(viewLifecycleOwner) {
            modes.check(
                when (it) {
                    EventFilter.STANDARD -> R.id.filter_standard
                    EventFilter.LIKED -> R.id.filter_liked
                    EventFilter.ALL -> R.id.filter_all
                },
            )
        }
        // Any other id, including -1 when the group is cleared, falls back to STANDARD.
        modes.setOnCheckedChangeListener { _, checked ->
            events.selectFilter(
                when (checked) {
                    R.id.filter_liked -> EventFilter.LIKED
                    R.id.filter_all -> EventFilter.ALL
                    else -> EventFilter.STANDARD
                },
            )
        }

        val card = view.findViewById<FloatingEventCard>(R.id.event_card)
        eventCard = EventCardController(card, events)
        // The renderer is null until the map is ready, so early emissions are dropped and replayed
        // in the map callback; selection is re-applied after each render so the highlight follows
        // the open card.
        events.visibleLocations.observe(viewLifecycleOwner) {
            markerRenderer?.render(it)
            markerRenderer?.selectLocation(events.card.value?.location)
        }
        events.card.observe(viewLifecycleOwner) {
            eventCard?.render(it)
            markerRenderer?.selectLocation(it?.location)
        }
        events.load(navigator.configuration.startLocation)

        // Captured here: the map callback may arrive after the view is gone.
        val lifecycleOwner = viewLifecycleOwner
        // Each resume re-runs updateLocation, which picks up permission changes made while the
        // fragment was in the background.
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) updateLocation()
        })

        mapFragment.getMapAsync { googleMap ->
            if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) return@getMapAsync

            googleMap.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM)
            map = googleMap
            // The viewport falls back to 0 by 0 when the map fragment has no view; a null
            // selection closes the card.
            markerRenderer = EventMarkerRenderer(
                map = googleMap,
                density = resources.displayMetrics.density,
                spiderLineColor = view.context.getColor(R.color.map_spider_line),
                viewport = { Point(mapFragment.view?.width ?: 0, mapFragment.view?.height ?: 0) },
                onLocationSelected = { location ->
                    if (location == null) events.closeCard()
                    else events.openLocation(location)
                },
            )
            // Replays state the observers could not render before the renderer existed.
            events.visibleLocations.value?.let { markerRenderer?.render(it) }
            markerRenderer?.selectLocation(events.card.value?.location)
            // 64dp top padding in pixels, for example density 2.75 gives 176, shifting controls
            // and the camera centre below the top strip.
            googleMap.setPadding(0, (64f * resources.displayMetrics.density).toInt(), 0, 0)
            googleMap.uiSettings.setAllGesturesEnabled(true)
            googleMap.moveCamera(
                camera?.let(CameraUpdateFactory::newCameraPosition)
                    ?: CameraUpdateFactory.newLatLngZoom(BASILICA, DEFAULT_ZOOM),
            )
            // A user gesture takes over the camera, so the initial location fix is no longer wanted.
            googleMap.setOnCameraMoveStartedListener { reason ->
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    initialized = true
                    cancelLocationRequest()
                }
            }
            updateLocation()
        }
    }

    private fun updateLocation() {
        val map = map ?: return
        // Both the resume observer and the permission callback land here; the prompt and the
        // request start only while resumed.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The my-location layer follows the fine permission only, so coarse-only access hides the
        // dot and button; the catch turns them off if enabling is refused.
        try {
            map.isMyLocationEnabled = fine
            map.uiSettings.isMyLocationButtonEnabled = fine
        } catch (e: SecurityException) {
            map.isMyLocationEnabled = false
            map.uiSettings.isMyLocationButtonEnabled = false
        }
        // Nothing more to do once placed, or while a request is already running.
        if (initialized || locationRequest != null) return
        if (!fine && !coarse) {
            if (!permissionRequested) {
                permissionRequested = true
                permissions.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
            return
        }
        // A fresh token per request, so a cancelled or replaced request's completion can be
        // recognised and ignored.
        val request = CancellationTokenSource()
        locationRequest = request
        // Accepts a cached fix up to 30 seconds old and gives up after 10 seconds; priority is
        // high accuracy only with fine access.
        val currentLocationRequest = CurrentLocationRequest.Builder()
            .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
            .setPriority(if (fine) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxUpdateAgeMillis(30_000L)
            .setDurationMillis(10_000L)
            .build()
        try {
            LocationServices.getFusedLocationProviderClient(requireContext())
                .getCurrentLocation(currentLocationRequest, request.token)
                .addOnCompleteListener { task ->
                    // Ignore results of a request that was cancelled or replaced.
                    if (locationRequest != request) return@addOnCompleteListener
                    // Cleared before any retry so the guard above does not block the next request.
                    locationRequest = null
                    val location = if (task.isSuccessful) task.result else null
                    val currentFine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
                    val currentCoarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                    // If permissions changed while waiting, the fix and zoom were chosen for the
                    // old level, so the result is dropped and the flow starts over.
                    if (fine != currentFine || coarse != currentCoarse) {
                        updateLocation()
                        return@addOnCompleteListener
                    }
                    // A fine fix zooms to PRECISE_ZOOM (16) and a coarse one to APPROXIMATE_ZOOM
                    // (12). A failed or empty fix passes null, which falls back to BASILICA.
                    finishInitialLocation(
                        location?.let { LatLng(it.latitude, it.longitude) },
                        if (fine) PRECISE_ZOOM else APPROXIMATE_ZOOM,
                    )
                }
        } catch (e: Exception) {
            // If the request cannot be started, the token is dropped and the camera settles on the
            // default target.
            cancelLocationRequest()
            finishInitialLocation(null, DEFAULT_ZOOM)
        }
    }

    private fun granted(permission: String): Boolean = ContextCompat.checkSelfPermission(
        requireContext(),
        permission,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Runs at most once; with no map it leaves initialized false so a later call can still place
     * the camera. For example, a null target with zoom 16 moves to BASILICA at 15.
     */
    private fun finishInitialLocation(target: LatLng?, zoom: Float) {
        if (initialized) return
        val map = map ?: return
        map.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                target ?: BASILICA,
                if (target == null) DEFAULT_ZOOM else zoom,
            ),
        )
        initialized = true
        // Recorded so onStop and onSaveInstanceState have a position before the map moves.
        camera = map.cameraPosition
    }

    /**
     * The field is cleared before cancelling so the completion listener sees a mismatch and
     * returns.
     */
    private fun cancelLocationRequest() {
        val request = locationRequest
        locationRequest = null
        request?.cancel()
    }

    override fun onStop() {
        // Saving only after initialization matters: a saved default camera would set initialized
        // on restore and skip the location fix.
        if (initialized) camera = map?.cameraPosition ?: camera
        cancelLocationRequest()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (initialized) camera = map?.cameraPosition ?: camera
        outState.putParcelable(STATE_CAMERA, camera)
        outState.putBoolean(STATE_PERMISSION_REQUESTED, permissionRequested)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        if (initialized) camera = map?.cameraPosition ?: camera
        cancelLocationRequest()
        // Detaching the listener and nulling the map stop late callbacks from touching a fragment
        // whose view is gone.
        map?.setOnCameraMoveStartedListener(null)
        eventCard?.dispose()
        eventCard = null
        markerRenderer?.dispose()
        markerRenderer = null
        map = null
        super.onDestroyView()
    }

    private companion object {
        /**
         * Fallback camera target when there is neither a saved position nor a location fix.
         */
        val BASILICA = LatLng(54.3498, 18.6533)
        const val DEFAULT_ZOOM = 15f
        const val APPROXIMATE_ZOOM = 12f
        const val PRECISE_ZOOM = 16f
        const val STATE_CAMERA = "map_camera"
        const val STATE_PERMISSION_REQUESTED = "map_permission_requested"
    }
}

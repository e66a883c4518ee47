// Stands in for the Google Maps map: keeps its markers, circles, polylines, camera and listeners,
// and turns touches on the map view into marker or map clicks (a tap) and camera pans (a drag).
package com.google.android.gms.maps

import android.Manifest
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapColorScheme
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.hypot

class GoogleMap internal constructor(private val view: View) {
    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }

    /**
     * The real GoogleMap offers no way to list its markers, circles or polylines.
     */
    internal val markerList = mutableListOf<Marker>()
    internal val circleList = mutableListOf<Circle>()
    internal val polylineList = mutableListOf<Polyline>()

    /** Live markers, circles and polylines in the order they were added. */
    val markers: List<Marker> get() = markerList.toList()
    val circles: List<Circle> get() = circleList.toList()
    val polylines: List<Polyline> get() = polylineList.toList()

    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    var mapColorScheme = MapColorScheme.FOLLOW_SYSTEM
        private set

    /** The camera over the map view's current size; the target sits at the view's centre. */
    val projection: Projection get() = Projection(cameraPosition, view.width, view.height)

    var isMyLocationEnabled = false
        set(value) {
            if (value && !granted(Manifest.permission.ACCESS_FINE_LOCATION) &&
                !granted(Manifest.permission.ACCESS_COARSE_LOCATION)
            ) throw SecurityException("The my-location layer needs a location permission")
            field = value
        }

    private var markerClick: OnMarkerClickListener? = null
    private var mapClick: OnMapClickListener? = null
    private var cameraMove: OnCameraMoveListener? = null
    private var cameraMoveStarted: OnCameraMoveStartedListener? = null

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClick = listener }
    fun setOnMapClickListener(listener: OnMapClickListener?) { mapClick = listener }
    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) { cameraMove = listener }
    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) { cameraMoveStarted = listener }

    fun setMapColorScheme(scheme: Int) { mapColorScheme = scheme }

    // Padding would only move the map's own controls here; the projection ignores it.
    @Suppress("UNUSED_PARAMETER")
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) = Unit

    fun moveCamera(update: CameraUpdate) {
        cameraMoveStarted?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        cameraPosition = update.position
        cameraMove?.onCameraMove()
    }

    fun addMarker(options: MarkerOptions): Marker? = Marker(this, options).also { markerList.add(it) }
    fun addCircle(options: CircleOptions): Circle = Circle(this, options).also { circleList.add(it) }
    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylineList.add(it) }

    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var pressed = false
    private var moved = false

    /**
     * Only one pointer is followed and extra fingers are not tracked, so there is no pinch zoom or
     * rotation as there is on the real map.
     */
    internal fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y
                pressed = true; moved = false
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                if (!pressed) return false
                val slop = ViewConfiguration.get(view.context).scaledTouchSlop
                if (!moved && hypot(event.x - downX, event.y - downY) > slop) {
                    moved = true
                    if (uiSettings.gesturesEnabled) {
                        cameraMoveStarted?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE)
                    }
                }
                if (moved && uiSettings.gesturesEnabled) pan(lastX - event.x, lastY - event.y)
                lastX = event.x; lastY = event.y
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    pressed = false
                    if (!moved) tap(event.x, event.y)
                }
            }
            MotionEvent.ACTION_CANCEL -> pressed = false
        }
        return true
    }

    private fun pan(dx: Float, dy: Float) {
        if (dx == 0f && dy == 0f) return
        val target = projection.fromScreen(view.width / 2.0 + dx, view.height / 2.0 + dy)
        cameraPosition = cameraPosition.copy(target = target)
        cameraMove?.onCameraMove()
    }

    // The topmost visible marker under the point wins: highest zIndex, then the later added.
    private fun tap(x: Float, y: Float) {
        val projection = projection
        val marker = markerList.asReversed()
            .filter { it.isVisible && it.contains(projection, x, y) }
            .maxByOrNull { it.zIndex }
        // The listener's return value is ignored here; on the real map, false lets the map centre
        // the camera on the marker and show its info window.
        if (marker != null) markerClick?.onMarkerClick(marker)
        else mapClick?.onMapClick(projection.fromScreen(x.toDouble(), y.toDouble()))
    }

    private fun granted(permission: String) =
        view.context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

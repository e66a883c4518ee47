// Stands in for the Google Maps projection: plain Web Mercator (256 px tiles times 2^zoom) with
// the camera target at the centre of the map view.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Only the camera's target and zoom are used, whereas the real projection also follows the
 * camera's bearing and tilt and the map's padding.
 */
class Projection internal constructor(camera: CameraPosition, private val width: Int, private val height: Int) {
    private val size = 256.0 * 2.0.pow(camera.zoom.toDouble())
    private val centerX = worldX(camera.target)
    private val centerY = worldY(camera.target)

    fun toScreenLocation(location: LatLng): Point = Point(
        (worldX(location) - centerX + width / 2.0).roundToInt(),
        (worldY(location) - centerY + height / 2.0).roundToInt(),
    )

    fun fromScreenLocation(point: Point): LatLng = fromScreen(point.x.toDouble(), point.y.toDouble())

    internal fun fromScreen(x: Double, y: Double): LatLng {
        val longitude = (x - width / 2.0 + centerX) / size * 360.0 - 180.0
        val latitude = Math.toDegrees(atan(sinh(PI * (1 - 2 * (y - height / 2.0 + centerY) / size))))
        return LatLng(latitude, longitude - 360.0 * floor((longitude + 180.0) / 360.0))
    }

    private fun worldX(location: LatLng) = (location.longitude + 180.0) / 360.0 * size

    private fun worldY(location: LatLng): Double {
        val sin = sin(Math.toRadians(location.latitude)).coerceIn(-0.9999, 0.9999)
        return (0.5 - ln((1 + sin) / (1 - sin)) / (4 * PI)) * size
    }
}

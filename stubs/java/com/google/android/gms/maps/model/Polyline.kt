// Stands in for the Google Maps polyline, its options and its dash pattern items; the map keeps
// the line until removed.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

sealed class PatternItem(val length: Float)

class Dash(length: Float) : PatternItem(length)

class Gap(length: Float) : PatternItem(length)

class PolylineOptions {
    internal val points = mutableListOf<LatLng>()
    internal var width = 10f
    internal var color = 0xFF000000.toInt()
    internal var pattern: List<PatternItem>? = null
    internal var geodesic = false

    fun add(vararg points: LatLng) = apply { this.points.addAll(points) }
    fun width(width: Float) = apply { this.width = width }
    fun color(color: Int) = apply { this.color = color }
    fun pattern(pattern: List<PatternItem>?) = apply { this.pattern = pattern }
    fun geodesic(geodesic: Boolean) = apply { this.geodesic = geodesic }
}

/**
 * Only points can change afterwards, unlike Google Maps' Polyline, which also sets width, colour,
 * pattern and geodesic.
 */
class Polyline internal constructor(private val map: GoogleMap, options: PolylineOptions) {
    var points: List<LatLng> = options.points.toList()
    val width = options.width
    val color = options.color
    val pattern = options.pattern
    val isGeodesic = options.geodesic

    fun remove() { map.polylineList.remove(this) }
}

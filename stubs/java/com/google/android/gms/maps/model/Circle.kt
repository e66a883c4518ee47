// Stands in for the Google Maps circle and its options; the map keeps it until removed.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class CircleOptions {
    internal var center = LatLng(0.0, 0.0)
    internal var radius = 0.0
    internal var fillColor = 0
    internal var strokeColor = 0xFF000000.toInt()
    internal var strokeWidth = 10f
    internal var zIndex = 0f
    internal var clickable = false

    fun center(center: LatLng) = apply { this.center = center }
    fun radius(radius: Double) = apply { this.radius = radius }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun clickable(clickable: Boolean) = apply { this.clickable = clickable }
}

/**
 * Its properties are fixed at creation, unlike Google Maps' Circle, which has setters for centre,
 * radius, colours and the rest.
 */
class Circle internal constructor(private val map: GoogleMap, options: CircleOptions) {
    val center = options.center
    val radius = options.radius
    val fillColor = options.fillColor
    val strokeColor = options.strokeColor
    val strokeWidth = options.strokeWidth
    val zIndex = options.zIndex
    val isClickable = options.clickable

    fun remove() { map.circleList.remove(this) }
}

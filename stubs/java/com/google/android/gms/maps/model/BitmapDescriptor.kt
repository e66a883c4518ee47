// Stands in for the Google Maps marker icon: it holds the bitmap that is drawn and hit by taps.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Exposes its bitmap, unlike Google Maps, whose descriptor is opaque.
 */
class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

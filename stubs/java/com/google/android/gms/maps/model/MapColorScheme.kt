// Stands in for the Google Maps colour scheme constants.
package com.google.android.gms.maps.model

object MapColorScheme {
    /**
     * Google Maps also defines LIGHT and DARK here.
     */
    const val FOLLOW_SYSTEM = 2
}

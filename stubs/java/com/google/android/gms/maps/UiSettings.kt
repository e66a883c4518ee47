// Stands in for the Google Maps UI settings: the gesture switch and the my-location button flag.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
    var gesturesEnabled = true
        private set

    /**
     * This keeps one flag, while Google Maps sets each gesture separately.
     */
    fun setAllGesturesEnabled(enabled: Boolean) { gesturesEnabled = enabled }
}

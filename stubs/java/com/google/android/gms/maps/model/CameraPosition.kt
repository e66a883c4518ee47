// Stands in for the Google Maps camera position (target and zoom), parcelable for saved state.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Has no tilt or bearing, unlike Google Maps' CameraPosition, which holds both.
 */
data class CameraPosition(val target: LatLng, val zoom: Float) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(target.latitude)
        dest.writeDouble(target.longitude)
        dest.writeFloat(zoom)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CameraPosition> {
            override fun createFromParcel(source: Parcel) =
                CameraPosition(LatLng(source.readDouble(), source.readDouble()), source.readFloat())
            override fun newArray(size: Int) = arrayOfNulls<CameraPosition>(size)
        }
    }
}

// Stands in for the Google Maps coordinate pair (degrees), parcelable so a camera position can be saved.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Unlike Google Maps, latitude is not clamped and longitude is not wrapped.
 */
data class LatLng(val latitude: Double, val longitude: Double) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(source: Parcel) = LatLng(source.readDouble(), source.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<LatLng>(size)
        }
    }
}

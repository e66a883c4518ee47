// Stands in for the fused location provider: getCurrentLocation answers, through a real Task
// posted to the main looper, with Android's LocationManager last known location for the granted
// accuracy. It fails when there is no location or no permission, and is cancelled by the token.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    @Suppress("UNUSED_PARAMETER")
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location> {
        val source = if (token == null) TaskCompletionSource<Location>() else TaskCompletionSource(token)
        Handler(Looper.getMainLooper()).post {
            // A cancelled token cancels the task through its own listener.
            if (token?.isCancellationRequested == true) return@post
            try {
                val location = lastKnownLocation()
                // Where the real client completes with a null location, this stub fails instead.
                if (location != null) source.trySetResult(location)
                else source.trySetException(IllegalStateException("No last known location"))
            } catch (e: SecurityException) {
                source.trySetException(e)
            }
        }
        return source.task
    }

    private fun lastKnownLocation(): Location? {
        val providers = when {
            granted(Manifest.permission.ACCESS_FINE_LOCATION) ->
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
            granted(Manifest.permission.ACCESS_COARSE_LOCATION) ->
                listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            else -> throw SecurityException("No location permission granted")
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return providers.firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
    }

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

// Stand-in for Google Play services location (com.google.android.gms.location), used by
// location/LocationRepository. Maven Central serves the real library (21.3.0), but its fused client
// gets its fixes from Google Play services, a host program that is not here: under Robolectric its
// requestLocationUpdates fails ("LocationServices.API is not available on this device",
// SERVICE_INVALID) and no fix ever arrives. This client hands the request on to Android's
// LocationManager (every enabled provider but the passive one), so fixes given to the platform's
// location manager (e.g. Robolectric's simulateLocation) reach the app. Only the members the app calls.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** Throws SecurityException without a location permission, as the real client does. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        if (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            throw SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission")
        }
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }.forEach {
            // The request's priority and intervalMillis are ignored: each provider sends updates
            // at most every minUpdateIntervalMillis, with no minimum distance. Also, the real
            // method returns a Task, while this one returns nothing.
            manager.requestLocationUpdates(it, request.minUpdateIntervalMillis, 0f, listener, looper)
        }
        listeners[callback] = listener
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

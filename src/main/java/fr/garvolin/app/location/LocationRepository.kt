/*
 * Turns fused location callbacks into a cold Flow of Fix values. Each collection of updates
 * registers its own high-accuracy request and callback, converts each result's last location into
 * a Fix, and unregisters when the flow closes. A missing permission is logged and ends the flow
 * without an exception.
 */
package fr.garvolin.app.location

import android.content.Context
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.routing.LatLon
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Flux de positions GPS via Fused Location. Émet une position toutes les [updates] intervalMs,
 * à haute précision.
 */
class LocationRepository(context: Context) {

    private val client = LocationServices.getFusedLocationProviderClient(context)

    fun updates(intervalMs: Long = 1_000L): Flow<Fix> = callbackFlow {
        // The minimum interval is half the requested one, so with the default 1000 ms the provider
        // may deliver updates as often as every 500 ms.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs / 2)
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                // trySend does not suspend; if the channel buffer is full, that fix is dropped
                // silently.
                trySend(
                    Fix(
                        position = LatLon(loc.latitude, loc.longitude),
                        accuracyMeters = loc.accuracy.toDouble(),
                        bearingDegrees = if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 1f) {
                            // Bearing is kept only when speed is known and above 1 m/s, so a 0.8
                            // m/s fix gets a null bearing.
                            loc.bearing.toDouble()
                        } else null,
                        speedMps = if (loc.hasSpeed()) loc.speed.toDouble() else null,
                        altitudeMeters = if (loc.hasAltitude()) loc.altitude else null,
                    ),
                )
            }
        }

        try {
            // Callbacks are delivered on the main looper.
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            DebugLog.e("Location", "Permission de localisation refusée", e)
            close()
        }
        // Keeps the producer alive until the collector cancels or close() runs, then removes the
        // callback in both cases.
        awaitClose { client.removeLocationUpdates(callback) }
    }
}

/*
 * Serializable record of where and when a bike was parked, exposing its coordinates as a LatLon
 * built on each read.
 */
package fr.garvolin.app.geocoding

import fr.garvolin.app.routing.LatLon
import kotlinx.serialization.Serializable

/** Vélo stationné : position + horodatage. */
@Serializable
data class ParkedBike(val lat: Double, val lon: Double, val parkedAt: Long) {
    val position: LatLon get() = LatLon(lat, lon)
}

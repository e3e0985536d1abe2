package fr.garvolin.app.rides

import fr.garvolin.app.routing.LatLon

/** Un point de trajet, avec des métriques capteur optionnelles. */
@kotlinx.serialization.Serializable
data class RidePoint(
    val lat: Double,
    val lon: Double,
    val ele: Double?,
    val time: Long,
    val speed: Double?,
    val hr: Int? = null,
    val cad: Int? = null,
    val power: Int? = null
) {
    /**
     * Computed on each access with no backing field, so serialization skips it.
     */
    val position get() = LatLon(lat, lon)
}

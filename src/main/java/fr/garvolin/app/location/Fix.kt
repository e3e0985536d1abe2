package fr.garvolin.app.location

import fr.garvolin.app.routing.LatLon

/** Une position GPS reçue. */
data class Fix(
    val position: LatLon,
    val accuracyMeters: Double,
    val bearingDegrees: Double?,
    val speedMps: Double?,
    /** Altitude GPS en mètres, si disponible. */
    val altitudeMeters: Double? = null,
)

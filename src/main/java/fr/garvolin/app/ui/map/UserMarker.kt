package fr.garvolin.app.ui.map

import fr.garvolin.app.routing.LatLon

/** Position utilisateur affichée par la carte. */
data class UserMarker(
    val position: LatLon,
    val bearing: Double?,
    val speedMps: Double? = null,
)

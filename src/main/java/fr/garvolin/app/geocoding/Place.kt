package fr.garvolin.app.geocoding

import fr.garvolin.app.routing.LatLon

/**
 * Un lieu nommé issu du géocodage.
 */
data class Place(
    val name: String,
    val detail: String,
    val position: LatLon,
    /** Score de pertinence éventuel du résultat, null s'il est inconnu. */
    val relevance: Double? = null,
)

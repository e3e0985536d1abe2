package fr.garvolin.app.routing

import fr.garvolin.app.geocoding.Place
import kotlinx.serialization.Serializable

/**
 * A [Place] in serializable form, with its position as plain lat/lon.
 */
@Serializable
data class SavedPlace(
    val name: String,
    val detail: String,
    val lat: Double,
    val lon: Double,
) {
    /**
     * Rebuilds the LatLon position, since only plain coordinates are stored.
     */
    fun toPlace(): Place = Place(name, detail, LatLon(lat, lon))

    companion object {
        // Inverse of toPlace.
        fun of(p: Place): SavedPlace =
            SavedPlace(p.name, p.detail, p.position.lat, p.position.lon)
    }
}

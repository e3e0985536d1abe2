/*
 * Defines three zone sizes pairing a radius with a maximum zoom; the zoom cap drops by one each
 * time the radius doubles.
 */
package fr.garvolin.app.premium

import fr.garvolin.app.i18n.tr

/**
 * Taille de zone : rayon [radiusKm] et niveau de zoom maximal [maxZoom].
 */
enum class AreaSize(val radiusKm: Double, val maxZoom: Int) {
    CITY(radiusKm = 10.0,
        maxZoom = 16),
    SURROUNDINGS(radiusKm = 20.0,
        maxZoom = 15),
    REGION(radiusKm = 40.0,
        maxZoom = 14);

    /**
     * Recomputed on every read rather than stored in the enum.
     */
    val label: String
        get() = when (this) {
            CITY -> tr("Ville (10 km)", "City (10 km)")
            SURROUNDINGS -> tr("Alentours (20 km)", "Surroundings (20 km)")
            REGION -> tr("Région (40 km)", "Region (40 km)")
        }
}

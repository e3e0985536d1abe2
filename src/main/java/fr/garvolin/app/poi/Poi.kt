package fr.garvolin.app.poi

import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.Route

data class Poi(
    val category: PoiCategory,
    val position: LatLon,
    val name: String?,
    /**
     * Calé sur le tracé par [locatedOn].
     * [alongMeters] = distance curviligne depuis le départ (à quoi le POI correspond
     * sur l'itinéraire), [offsetMeters] = écart au tracé (détour à
     * prévoir). Null tant que la localisation n'est pas faite.
     */
    val alongMeters: Double? = null,
    val offsetMeters: Double? = null,
) {
    /**
     * Projette le POI sur la polyligne de l'itinéraire pour y caler [alongMeters] /
     * [offsetMeters]. Renvoie [this] inchangé si pas d'itinéraire.
     */
    fun locatedOn(route: Route?): Poi {
        // With fewer than two points there is no segment to project onto, so both fields stay
        // null.
        if (route == null || route.points.size < 2) return this
        val cum = GeoMath.cumulativeDistances(route.points)
        var bestAlong = 0.0
        var bestOffset = Double.MAX_VALUE
        for (i in 0 until route.points.lastIndex) {
            val proj = GeoMath.projectOnSegment(position, route.points[i], route.points[i + 1])
            // Scales the segment length by proj.first; for example, cum 100 and 300 with 0.25 give
            // 150 m.
            val along = cum[i] + (cum[i + 1] - cum[i]) * proj.first
            // Strict comparison keeps the earliest segment on a tie, such as at a shared vertex.
            if (proj.second < bestOffset) {
                bestOffset = proj.second
                bestAlong = along
            }
        }
        return copy(alongMeters = bestAlong, offsetMeters = bestOffset)
    }
}

/*
 * Orders places by how far along the route each one projects.
 */
package fr.garvolin.app.ui.map

import fr.garvolin.app.geocoding.Place
import fr.garvolin.app.poi.Poi
import fr.garvolin.app.routing.Route

/** POIs sorted by their position along the route. */
internal class PoiAlongRouteComparator(
    private val poi: Poi,
    private val route: Route,
) : Comparator<Place> {
    override fun compare(a: Place, b: Place): Int {
        // Each place is wrapped in a temporary Poi with the given category; when no along-route
        // distance is found, it sorts as if it were at the route start (0 m).
        val along = { p: Place -> Poi(poi.category, p.position, null).locatedOn(route).alongMeters ?: 0.0 }
        return compareValues(along(a), along(b))
    }
}

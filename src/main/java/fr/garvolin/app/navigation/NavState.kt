package fr.garvolin.app.navigation

import fr.garvolin.app.location.Fix
import fr.garvolin.app.rides.RideStats
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.Route

/**
 * Only Active and FreeRide count as riding for isRiding; Idle and Arrived do not.
 */
sealed interface NavState {
    data object Idle : NavState
    /**
     * progress and fix may be null.
     */
    data class Active(
        val route: Route,
        val progress: NavigationProgress?,
        val fix: Fix?,
        /** recalcul de l'itinéraire en cours */
        val rerouting: Boolean = false,
        /** étapes intermédiaires */
        val via: List<LatLon> = emptyList(),
    ) : NavState

    /** Suivi libre : la position et les statistiques, sans itinéraire ni guidage. */
    data class FreeRide(val fix: Fix?, val stats: RideStats?) : NavState

    /** Destination finale atteinte. */
    data class Arrived(val route: Route) : NavState
}

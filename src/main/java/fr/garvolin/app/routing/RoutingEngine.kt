package fr.garvolin.app.routing

/**
 * Moteur de routage interchangeable : géométrie interne = [LatLon].
 */
interface RoutingEngine {

    /** Identifiant du moteur. */
    val id: String

    /** Calcule l'itinéraire demandé. */
    suspend fun route(request: RouteRequest): List<Route>

    /**
     * Cette préférence est-elle honorée par ce moteur pour ce profil ? Défaut `true`.
     */
    fun supports(profile: RideProfile, preference: RoutePreference): Boolean = true
}

package fr.garvolin.app.routing

data class RouteRequest(
    val from: LatLon,
    val to: LatLon,
    val profile: RideProfile,
    val preferences: RoutePreferences,
    val alternatives: Boolean = true,
    /** Passages obligés entre [from] et [to]. Vide = tracé direct. */
    val via: List<LatLon> = emptyList(),
    val rider: RiderProfile = RiderProfile(),
    /** Boucle demandée ; null = trajet A→B. */
    val loop: LoopSpec? = null,
) {
    /** Tous les points dans l'ordre : [from, via…, to]. */
    val allPoints: List<LatLon> get() = (listOf(from) + via + to)
}

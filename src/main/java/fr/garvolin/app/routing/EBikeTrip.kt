package fr.garvolin.app.routing

/** Paramètres de la batterie courants pendant la navigation. */
data class EBikeTrip(
    val startLevel: Int,
    val capacityWh: Int,
    val massKg: Int,
    val route: Route,
) {
    /** Niveau prévu (%) à l'arrivée depuis un reste [remainingMeters] — D+ proportionnel. */
    fun arrivalPercentFrom(remainingMeters: Double): Int {
        // Remaining distance longer than the route counts as nothing done. Negative remaining
        // distance counts as the whole route done.
        val done = (route.distanceMeters - remainingMeters).coerceIn(0.0, route.distanceMeters)
        // A zero-length route gives ratio 0, so all of the climb is charged to the remaining part.
        val ratio = if (route.distanceMeters > 0) done / route.distanceMeters else 0.0
        // This is the whole trip's energy from startLevel: the ridden part plus the rest, with
        // climb split by distance share.
        val energy = EBikeEnergy.neededWh(done, route.ascendMeters * ratio, massKg) +
            EBikeEnergy.neededWh(remainingMeters, route.ascendMeters * (1 - ratio), massKg)
        return EBikeEnergy.arrivalPercent(startLevel, capacityWh, energy)
    }
}

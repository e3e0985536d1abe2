package fr.garvolin.app.routing

import kotlin.math.roundToInt

/** Modèle simple d'énergie vélo / VAE. */
object EBikeEnergy {
    /** Consommation à plat en Wh/km. */
    const val BASE_WH_PER_KM = 7.0

    /** Part de la montée assistée par le moteur. */
    const val ASSIST_SHARE = 0.6

    /** Rendement du moteur : l'énergie tirée de la batterie est supérieure au travail fourni. */
    const val MOTOR_EFFICIENCY = 0.8

    /** Énergie nécessaire (Wh) pour parcourir [distanceMeters] avec [ascendMeters] de D+. */
    fun neededWh(distanceMeters: Double, ascendMeters: Double, totalMassKg: Int): Double {
        // This is potential energy m·g·h in joules. For 90 kg over 100 m it is 88,290 J.
        val climbJoules = totalMassKg * 9.81 * ascendMeters
        // Dividing by 3600 gives Wh. 88,290 J is 24.5 Wh, times 0.6 gives 14.7, and divided by 0.8
        // gives about 18.4 Wh.
        val assistWh = climbJoules / 3600.0 * ASSIST_SHARE / MOTOR_EFFICIENCY
        return BASE_WH_PER_KM * (distanceMeters / 1000.0) + assistWh
    }

    /** Niveau batterie prévu à l'arrivée (%), [levelPercent] = niveau actuel. */
    fun arrivalPercent(levelPercent: Int, capacityWh: Int, neededWh: Double): Int =
        (levelPercent - neededWh / capacityWh * 100).roundToInt()

    /** Autonomie estimée (km) avec le niveau actuel. */
    fun rangeKm(
        levelPercent: Int, capacityWh: Int,
        distanceMeters: Double, ascendMeters: Double, totalMassKg: Int,
    ): Double {
        // Distance is floored at 0.1 km, so a zero-length route does not divide by zero.
        val whPerKm = neededWh(distanceMeters, ascendMeters, totalMassKg) /
            (distanceMeters / 1000.0).coerceAtLeast(0.1)
        val usable = (levelPercent / 100.0) * capacityWh
        return usable / whPerKm
    }

    /** Énergie d'un aller-retour : la montée d'un sens est la descente de l'autre. */
    fun roundTripWh(route: Route, totalMassKg: Int): Double =
        neededWh(route.distanceMeters, route.ascendMeters, totalMassKg) +
            neededWh(route.distanceMeters, route.descendMeters, totalMassKg)
}

package fr.garvolin.app.rides

import kotlin.math.roundToInt

/**
 * Impact environnemental et santé d'une sortie ou du cumul, à partir des stats
 * existantes (distance, temps en mouvement, vitesse moyenne). Calcul indicatif
 * — des repères, pas des mesures.
 */
object RideImpact {

    /** Poids supposé du vélo + bagages pour le calcul calorique. */
    const val BIKE_AND_LUGGAGE_KG = 15
    /** Voiture individuelle de référence. */
    const val CAR_CO2_KG_PER_KM = 0.20
    const val CAR_LITERS_PER_KM = 0.065
    /** MET de cyclisme selon la vitesse moyenne. */
    fun met(avgKmh: Double): Double = when {
        // Bands are checked in order with exclusive upper bounds, so exactly 16.0 km/h gets 6.8.
        avgKmh < 16.0 -> 4.0
        avgKmh < 19.0 -> 6.8
        avgKmh < 22.0 -> 8.0
        avgKmh < 25.7 -> 10.0
        avgKmh < 30.6 -> 12.0
        else -> 15.8
    }

    fun of(stats: RideStats, totalMassKg: Int, ebike: Boolean): Impact {
        val km = stats.distanceMeters / 1000
        val hours = stats.movingSeconds / 3600.0

        // Kcal : MET × poids corporel (≈ total − vélo) × heures, pondéré si VAE.
        val body = (totalMassKg - BIKE_AND_LUGGAGE_KG).coerceIn(40, 150)
        val effort = if (ebike) 0.6 else 1.0
        // Speed × 3.6 converts m/s to km/h. For example, 5 m/s is 18 km/h, giving MET 6.8. With 85
        // kg total (70 kg body) over 1 h, that is 476 kcal, or 286 on an e-bike.
        val kcal = (met(stats.avgMovingSpeedMps * 3.6) * effort * body * hours).roundToInt()

        return Impact(
            kcal = kcal,
            co2Kg = CAR_CO2_KG_PER_KM * km,
            fuelLiters = CAR_LITERS_PER_KM * km,
        )
    }

    /** Cumul sur plusieurs sorties. */
    fun total(rides: List<RideSummary>, totalMassKg: Int, ebike: Boolean): Impact =
        rides.fold(Impact.ZERO) {
                // An empty list returns Impact.ZERO.
                acc,
                r,
                -> acc + of(r.stats, totalMassKg, ebike)
        }
}

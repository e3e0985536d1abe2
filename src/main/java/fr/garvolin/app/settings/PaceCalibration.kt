package fr.garvolin.app.settings

import kotlinx.serialization.Serializable

/**
 * Calibration du temps de passage (ETA).
 *
 * [ratio] est une moyenne, pondérée par la distance, des ratios mesurés
 * (bornés entre 0,5 et 2) : un long trajet compte davantage qu'un court.
 */
@Serializable
data class PaceCalibration(
    val ratio: Double = 1.0,
    /** Distance couverte par l'apprentissage, en km (règle le poids des nouveaux trajets). */
    val measuredKm: Double = 0.0,
) {
    val isReliable: Boolean get() = measuredKm >= MIN_RELIABLE_KM

    fun withMeasurement(measuredRatio: Double, km: Double): PaceCalibration {
        // Trips under 0.5 km and NaN ratios leave the calibration unchanged.
        if (km < 0.5 || measuredRatio.isNaN()) return this
        val r = measuredRatio.coerceIn(0.5, 2.0)
        // Poids du nouveau trajet : plus il est long par rapport à l'historique, plus il compte.
        val weight = (km / (measuredKm + km)).coerceIn(0.1, 1.0)
        return PaceCalibration(ratio = ratio * (1 - weight) + r * weight, measuredKm = measuredKm + km)
    }

    companion object {
        const val MIN_RELIABLE_KM = 3.0
    }
}

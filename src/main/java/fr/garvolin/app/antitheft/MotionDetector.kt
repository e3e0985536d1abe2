package fr.garvolin.app.antitheft

import kotlin.math.sqrt

/**
 * Détecte une secousse anormale à partir des échantillons de l'accéléromètre.
 *
 * On calibre d'abord la « position de repos » (moyenne des premiers échantillons). Ensuite, une
 * secousse correspond à un écart entre la mesure et le repos supérieur au seuil de sensibilité.
 * Plusieurs échantillons consécutifs hors seuil sont requis pour éviter les faux positifs.
 *
 * Pure logique — testable sans capteur.
 */
class MotionDetector(
    private val sensitivity: TheftSensitivity,
    private val samplesToTrigger: Int = 3,
) {
    private var restX = 0.0
    private var restY = 0.0
    private var restZ = 0.0
    private var calibration = 0
    private var consecutive = 0

    /** Remet à zéro la calibration. */
    fun reset() {
        calibration = 0
        consecutive = 0
        restX = 0.0; restY = 0.0; restZ = 0.0
    }

    /** Injecte un échantillon (accélération en m/s²). Retourne `true` si l'alarme doit se déclencher. */
    fun onSample(x: Double, y: Double, z: Double): Boolean {
        // The first 16 samples each add 1/16 of themselves, so after 16 the rest values are their
        // mean. No trigger is possible during calibration.
        if (calibration < CALIBRATION_SAMPLES) {
            restX += x / CALIBRATION_SAMPLES
            restY += y / CALIBRATION_SAMPLES
            restZ += z / CALIBRATION_SAMPLES
            calibration++
            return false
        }
        val delta = sqrt((x - restX) * (x - restX) + (y - restY) * (y - restY) + (z - restZ) * (z - restZ))
        // Any sample within the threshold resets the run. Example: rest (0, 0, 9.8) and sample (1,
        // 1, 9.8) give delta ≈ 1.414, which is above MEDIUM's 1.4.
        consecutive = if (delta > sensitivity.thresholdMs2) consecutive + 1 else 0
        // Keeps returning true for every further out-of-threshold sample.
        return consecutive >= samplesToTrigger
    }

    private companion object { const val CALIBRATION_SAMPLES = 16 }
}

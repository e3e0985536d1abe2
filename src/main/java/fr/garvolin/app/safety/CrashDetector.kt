package fr.garvolin.app.safety

import kotlin.math.abs

/**
 * Détection heuristique de chute à vélo, à partir de l'accéléromètre seul (seuil d'impact ≥ 3,5 g
 * par défaut). `onCrash` se déclenche si, après l'impact, le téléphone observe une immobilité
 * d'au moins `stillMs` tandis que la dernière vitesse GPS connue n'a pas repris (< `STOPPED_MPS`).
 * La détection se désarme après une chute confirmée ; [reset] la réarme (appelé quand l'alerte
 * est envoyée ou annulée explicitement).
 */
class CrashDetector(
    private val impactG: Double = 3.5,
    private val stillMs: Long = 10_000,
    private val settleWindowMs: Long = 30_000,
    private val onCrash: () -> Unit,
) {
    /** @param magnitude norme du vecteur accélération totale (g compris), m/s². */
    fun onAcceleration(magnitude: Double, timeMs: Long) {
        val accelG = magnitude / GRAVITY
        // A newer impact restarts the window and the stillness timer. While triggered, high
        // readings are ignored until reset.
        if (accelG >= impactG && !triggered) {
            impactAt = timeMs
            stillSince = null
            return
        }
        val impactTime = impactAt ?: return  // pas d'impact en attente
        // The window runs from the last impact. For example, with an impact at 0 s and stillness
        // from 25 s, 10 s of stillness would end at 35 s, so the detector resets first.
        if (timeMs - impactTime > settleWindowMs) { reset(); return }  // trop tard, pas une chute
        // 1 g ± 0.15 g is roughly 8.34 to 11.28 m/s².
        val phoneStill = abs(accelG - 1.0) < STILL_TOLERANCE_G
        // An unknown speed counts as stopped.
        val rideStopped = (lastSpeedMps ?: 0.0) < STOPPED_MPS
        if (phoneStill && rideStopped) {
            // The first still sample starts the stillness timer.
            val t0 = stillSince ?: timeMs.also { stillSince = it }
            if (timeMs - t0 >= stillMs) {
                triggered = true
                impactAt = null
                onCrash()
            }
        } else {
            stillSince = null
        }
    }

    fun onSpeed(speedMps: Double?) { lastSpeedMps = speedMps }

    fun reset() { impactAt = null; stillSince = null; triggered = false }

    private var impactAt: Long? = null
    private var stillSince: Long? = null
    private var triggered = false
    private var lastSpeedMps: Double? = null

    private companion object {
        const val GRAVITY = 9.81
        const val STILL_TOLERANCE_G = 0.15  // ±0,15 g autour de 1 g → téléphone immobile
        const val STOPPED_MPS = 1.0         // vitesse GPS sous 1 m/s = arrêté
    }
}

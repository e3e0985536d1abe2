package fr.garvolin.app.navigation

import fr.garvolin.app.routing.Route

/** Compare le temps réel en mouvement à celui prévu, par défilement le long de la route. */
class PaceMeter(private val minMovingSpeedMps: Double = 1.5) {

    var movingSeconds = 0.0
        private set
    var coveredMeters = 0.0
        private set
    var predictedSeconds = 0.0
        private set

    private var lastAlong: Double? = null
    private var lastTimeMs = 0L

    fun onNewRoute() { lastAlong = null }

    fun onProgress(route: Route, along: Double, speedMps: Double?, timeMs: Long) {
        // The baseline advances even for rejected samples, so each delta spans only one interval.
        val prev = lastAlong
        val dtSeconds = (timeMs - lastTimeMs) / 1000.0
        lastAlong = along
        lastTimeMs = timeMs
        if (prev == null || speedMps == null || speedMps < minMovingSpeedMps) return
        val dAlong = along - prev
        if (dtSeconds <= 0 || dtSeconds > 10 || dAlong <= 0) return
        // Plafond : jusqu'à 20 m/s (≈72 km/h), plus une marge fixe de 10 m
        // pour les sauts de position.
        if (dAlong > dtSeconds * 20 + 10) return

        // Predicted seconds per metre, with distance floored at 1 m; e.g. 3600 s / 1.2 / 15000 m =
        // 0.2 s/m.
        val predictedRate = route.durationSeconds / route.timeFactor /
            route.distanceMeters.coerceAtLeast(1.0)
        movingSeconds += dtSeconds
        coveredMeters += dAlong
        predictedSeconds += predictedRate * dAlong
    }

    /**
     * Null until 500 m are counted; above 1 means slower than predicted.
     */
    fun ratio(): Double? =
        if (coveredMeters >= 500 && predictedSeconds > 0) movingSeconds / predictedSeconds else null
}

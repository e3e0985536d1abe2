package fr.garvolin.app.navigation

import fr.garvolin.app.weather.Forecast

import java.time.Instant

/** Logique pure des alertes du trajet (testable). */
object RideAlertRules {

    /** Minutes (au moins 5) avant une pluie notable (≥ 0,3 mm) dans l'heure à venir ;
     *  déjà sous la pluie ou aucune en vue ⇒ null. */
    fun minutesToRain(forecasts: List<Forecast>, now: Instant): Long? {
        // Latest forecast at or before now; if there is none, it counts as dry.
        val current = forecasts.lastOrNull { !it.time.isAfter(now) }
        if ((current?.precipitationMm ?: 0.0) >= 0.3) return null
        val next = forecasts.firstOrNull {
            // The window is (now, now + 1 h].
            it.time.isAfter(now) && !it.time.isAfter(now.plusSeconds(3600)) &&
                it.precipitationMm >= 0.3
        } ?: return null
        // Whole minutes, truncated: 250 s gives 4, raised to 5.
        return ((next.time.epochSecond - now.epochSecond) / 60).coerceAtLeast(5)
    }

    /** True si l'arrivée se situe moins de 10 min avant le coucher du soleil, ou après. */
    fun needsLights(arrival: Instant, sunset: Instant?): Boolean =
        sunset != null && arrival.isAfter(sunset.minusSeconds(600))
}

package fr.garvolin.app.navigation

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.location.Fix
import fr.garvolin.app.settings.SettingsRepository
import fr.garvolin.app.weather.WeatherRepository

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Alertes du trajet : pluie à venir et allumage des éclairages au coucher du
 * soleil. Le coucher du soleil n'est annoncé qu'une fois par trajet, la pluie
 * au plus toutes les 45 min (contrôle toutes les 10 min).
 */
class RideAlerts(
    private val weather: WeatherRepository,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
) {
    private var speak: (String) -> Unit = {}
    private var sunsetWarned = false
    private var lastRainCheck = 0L
    private var lastRainWarning = 0L
    private var started = false

    fun start(speak: (String) -> Unit) {
        this.speak = speak
        // Reset per trip. Zero timestamps let the first fix check for rain at once and allow the
        // first warning.
        sunsetWarned = false
        lastRainCheck = 0L
        lastRainWarning = 0L
        started = true
    }

    fun stop() { started = false }

    fun onFix(fix: Fix) {
        if (!started) return
        val now = Instant.now()

        // Coucher du soleil (une seule fois) : « allume tes feux ».
        if (settings.current.sunsetAlerts && !sunsetWarned) {
            val today = LocalDate.now(ZoneOffset.UTC)
            val sunset = Sun.sunset(today, fix.position)
            // More than 20 min before sunset nothing is said and the flag stays unset, so later
            // fixes check again.
            if (sunset != null) {
                // Integer division truncates toward zero: 59 s after sunset still gives 0 and
                // takes the second branch.
                val minutesTo = (sunset.epochSecond - now.epochSecond) / 60
                if (minutesTo < 0) {
                    say(tr("Il fait nuit : pensez à allumer vos éclairages.",
                        "It's dark: remember to turn on your lights."))
                    sunsetWarned = true
                } else if (minutesTo <= 20) {
                    say(tr("Coucher du soleil dans $minutesTo minutes : pensez à vos éclairages.",
                        "Sunset in $minutesTo minutes: remember your lights."))
                    sunsetWarned = true
                }
            }
        }

        // Pluie à venir, contrôlée périodiquement.
        if (settings.current.rainAlerts &&
            now.toEpochMilli() - lastRainCheck > RAIN_CHECK_MS) {
            // Stamped before the fetch, so a failed fetch still waits 10 min before the next try.
            lastRainCheck = now.toEpochMilli()
            scope.launch {
                val forecasts = runCatching { weather.forecastAt(fix.position) }.getOrNull()
                    ?: return@launch
                val minutes = RideAlertRules.minutesToRain(forecasts, Instant.now())
                // Checked with the clock after the fetch returns, and only if the trip still runs;
                // rain is announced at most once per 45 min.
                if (started && minutes != null &&
                    System.currentTimeMillis() - lastRainWarning >= RAIN_REPEAT_MS) {
                    lastRainWarning = System.currentTimeMillis()
                    say(tr("Pluie prévue dans environ $minutes minutes.",
                        "Rain expected in about $minutes minutes."))
                }
            }
        }
    }

    private fun say(text: String) {
        DebugLog.d("RideAlerts", text)
        speak(text)
    }

    private companion object {
        const val RAIN_CHECK_MS = 10 * 60_000L
        const val RAIN_REPEAT_MS = 45 * 60_000L
    }
}

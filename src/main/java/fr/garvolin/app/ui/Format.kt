package fr.garvolin.app.ui

import fr.garvolin.app.i18n.I18n
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

internal const val METERS_PER_MILE = 1609.344
internal const val FEET_PER_METER = 3.28084

/** Formate une distance (mètres) — km/m ou mi/ft selon [imperial] (replié au réglage par défaut). */
fun formatDistance(meters: Double, imperial: Boolean = DisplayUnits.imperial): String {
    if (imperial) {
        val miles = meters / METERS_PER_MILE
        return when {
            // Below 0.1 mi, feet are rounded to tens. For example, 100 m → 328.08 ft → "330 ft".
            miles < 0.1 -> "${(meters * FEET_PER_METER / 10).roundToInt() * 10} ft"
            // Formatting with the locale gives the local decimal separator, such as "1,2" in
            // French.
            miles < 10 -> I18n.locale.let { java.lang.String.format(it, "%.1f mi", miles) }
            else -> "${miles.roundToInt()} mi"
        }
    }
    return when {
        // Below 1 km, meters are rounded to tens. For example, 987 m → "990 m" and 1234 m → "1.2
        // km".
        meters < 1000 -> "${(meters / 10).roundToInt() * 10} m"
        meters < 10_000 -> I18n.locale.let { java.lang.String.format(it, "%.1f km", meters / 1000) }
        else -> "${(meters / 1000).roundToInt()} km"
    }
}

/** Formate une vitesse (m/s) en km/h ou mph (replié au réglage par défaut). */
fun formatSpeed(mps: Double, imperial: Boolean = DisplayUnits.imperial): String =
    if (imperial) "${(mps * 2.23694).roundToInt()} mph" else "${(mps * 3.6).roundToInt()} km/h"

/** Formate une durée (secondes) en "42 min" ou "1 h 05". */
fun formatDuration(seconds: Number): String {
    // Rounds to the nearest minute, so 89 s → 1 min.
    val minutes = (seconds.toDouble() / 60).roundToInt()
    // 3900 s → 65 min → "1 h 05". Minutes are always two digits.
    return if (minutes < 60) "$minutes min" else "${minutes / 60} h ${"%02d".format(minutes % 60)}"
}

/** Heure d'arrivée estimée = maintenant + durée restante. */
fun formatArrival(secondsFromNow: Double): String =
    LocalTime.now().plusSeconds(secondsFromNow.toLong()).format(DateTimeFormatter.ofPattern("HH:mm"))

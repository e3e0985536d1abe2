package fr.garvolin.app.weather

import java.time.Instant

/**
 * Une heure de prévision à un endroit : [precipitationMm] est la pluie attendue dans l'heure qui
 * commence à [time]. Les listes de prévisions sont dans l'ordre du temps.
 */
data class Forecast(
    val time: Instant,
    val precipitationMm: Double,
    /** Température de l'air (°C) à [time], si connue. */
    val temperatureC: Double? = null,
)

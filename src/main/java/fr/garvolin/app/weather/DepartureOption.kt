package fr.garvolin.app.weather

import java.time.Instant

/** Un départ possible à [departure], avec la pluie rencontrée en route ([rainMm]). */
data class DepartureOption(
    val departure: Instant,
    val rainMm: Double,
)

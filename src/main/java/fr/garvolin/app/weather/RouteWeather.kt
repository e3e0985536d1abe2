package fr.garvolin.app.weather

import fr.garvolin.app.routing.LatLon
import java.time.Instant

/**
 * Météo le long du tracé : la prévision en quelques points de l'itinéraire, à l'heure où le
 * cycliste y passe. [rainMm] est la pluie rencontrée sur tout le trajet (chaque point couvre une
 * part égale de la durée).
 */
data class RouteWeather(
    val points: List<Point>,
    val rainMm: Double,
) {
    /** [forecast] au point [position], à [distanceMeters] du départ, atteint à [time]. */
    data class Point(
        val position: LatLon,
        val distanceMeters: Double,
        val time: Instant,
        val forecast: Forecast,
    )
}

package fr.garvolin.app.hazards

/** Hazard projected onto the route, with its distance along it. */
data class RouteHazard(
    val hazard: Hazard,
    val alongMeters: Double,
)

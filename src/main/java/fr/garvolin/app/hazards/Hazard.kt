/*
 * Holds one hazard record: its id, type, position and creation time.
 */
package fr.garvolin.app.hazards

import fr.garvolin.app.routing.LatLon

/**
 * Data class equality compares all four fields.
 */
data class Hazard(
    val id: String,
    val type: HazardType,
    val position: LatLon,
    val createdAt: Long,
)

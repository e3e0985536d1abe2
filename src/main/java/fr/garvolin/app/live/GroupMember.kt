package fr.garvolin.app.live

import fr.garvolin.app.routing.LatLon

/** A riding-group member and their last known position. */
data class GroupMember(
    val id: String,
    val name: String,
    val position: LatLon,
    /** Time of the last position update. */
    val updatedAt: Long,
)

package fr.garvolin.app.rides

import kotlinx.serialization.Serializable

/** Une sortie complète. */
@Serializable
data class Ride(
    val id: String,
    val name: String,
    val startedAt: Long,
    val profile: String,
    val points: List<RidePoint>,
    val stats: RideStats,
    /** id du vélo utilisé, ou null. */
    val bikeId: String? = null,
)

/*
 * Ride identity and start time with its stats; bikeId is optional.
 */
package fr.garvolin.app.rides

data class RideSummary(
    val id: String,
    val name: String,
    val startedAt: Long,
    val profile: String,
    val stats: RideStats,
    val bikeId: String? = null
)

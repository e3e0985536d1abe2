package fr.garvolin.app.rides

import kotlinx.serialization.Serializable

/** A bike part with a distance limit, serializable for storage. */
@Serializable
data class BikePart(
    val id: String,
    val name: String,
    val limitKm: Int,
    val sinceMs: Long,
    val offsetKm: Double = 0.0,
    val notifiedPercent: Int = 0,
    val bikeId: String? = null,
)

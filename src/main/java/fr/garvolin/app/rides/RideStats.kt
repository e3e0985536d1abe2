/*
 * Serializable ride totals; sensor averages are optional and default to null.
 */
package fr.garvolin.app.rides

import kotlinx.serialization.Serializable

@Serializable
data class RideStats(
    val distanceMeters: Double,
    val movingSeconds: Long,
    val elapsedSeconds: Long,
    val maxSpeedMps: Double,
    val ascendMeters: Double,
    val avgHeartRate: Int? = null,
    val maxHeartRate: Int? = null,
    val avgCadence: Int? = null,
    val avgPower: Int? = null
) {
    /**
     * Non-positive moving time yields 0.0; 9000 m over 1800 s gives 5.0.
     */
    val avgMovingSpeedMps: Double
        get() = if (movingSeconds > 0) distanceMeters / movingSeconds else 0.0
}

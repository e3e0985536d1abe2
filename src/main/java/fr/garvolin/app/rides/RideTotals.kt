/*
 * Sums a list of ride summaries into one period total: the ride count plus the total distance,
 * moving time and ascent.
 */
package fr.garvolin.app.rides

/** Totaux d'une période. */
data class RideTotals(
    val count: Int,
    val distanceMeters: Double,
    val movingSeconds: Long,
    val ascendMeters: Double,
) {
    companion object {
        /**
         * An empty list gives a count of 0 and all sums at zero.
         */
        fun of(rides: List<RideSummary>) = RideTotals(
            count = rides.size,
            distanceMeters = rides.sumOf { it.stats.distanceMeters },
            movingSeconds = rides.sumOf { it.stats.movingSeconds },
            ascendMeters = rides.sumOf { it.stats.ascendMeters },
        )
    }
}

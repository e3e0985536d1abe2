package fr.garvolin.app.routing

import kotlin.math.min
import kotlinx.serialization.Serializable

/**
 * Rider and bike profile used to estimate speeds and ride durations. The results are
 * estimates, not measured data.
 */
@Serializable
data class RiderProfile(
    val bikeType: BikeType = BikeType.CLASSIC,
    val pace: Pace = Pace.NORMAL,
    val totalMassKg: Int = 90,
    /** Battery capacity (Wh) of an e-bike. */
    val batteryWh: Int = 500,
) {
    /** Power (W) used by the estimator: the pace's human power, plus assistance for an
     *  e-bike or a bonus for a sport bike. */
    val powerWatts: Int
        get() {
            var watts = when (pace) {
                Pace.RELAXED -> 70
                Pace.NORMAL -> 100
                Pace.FAST -> 150
            }
            watts += when (bikeType) {
                BikeType.EBIKE -> 150
                BikeType.SPORT -> 30
                BikeType.CLASSIC -> 0
            }
            return watts
        }

    /** Flat speed (m/s), solved by bisection from
     *  `P = (M·9.81·crr + 0.6·CdA·v²)·v` with P = [powerWatts], capped at [maxSpeedKmh]. */
    val flatSpeedMps: Double
        get() {
            // rolling resistance coefficient and drag area
            val crr = if (bikeType == BikeType.SPORT) 0.005 else 0.008
            val cda = if (bikeType == BikeType.SPORT) 0.32 else 0.45
            // The 0.5 lower bound keeps flatSpeedMps positive, so estimateSeconds never divides by
            // zero.
            var lo = 0.5
            var hi = 20.0
            // 40 halvings shrink the 19.5 m/s bracket below 1e-10 m/s; needed power only grows
            // with speed, so the root stays bracketed.
            repeat(40) {
                val mid = (lo + hi) / 2
                val needed = (totalMassKg * 9.81 * crr + 0.6 * cda * mid * mid) * mid
                if (needed > powerWatts) hi = mid else lo = mid
            }
            // Example: 90 kg, NORMAL, CLASSIC gives 100 W and about 6 m/s (21.6 km/h), under the
            // 40 km/h cap.
            return min(lo, maxSpeedKmh / 3.6)
        }

    /** Estimated duration (s) for a leg of length [distanceMeters] and climbing [ascendMeters]:
     *  flat riding time plus the time needed to lift the total mass. Descents add nothing. */
    fun estimateSeconds(distanceMeters: Double, ascendMeters: Double): Double {
        val flat = distanceMeters / flatSpeedMps
        // Example: 90 kg climbing 100 m at 100 W adds about 883 s; powerWatts is at least 70,
        // never zero.
        val climb = totalMassKg * 9.81 * ascendMeters / powerWatts
        return flat + climb
    }

    /** Maximum speed (km/h) per bike type. */
    val maxSpeedKmh: Int
        get() = when (bikeType) {
            BikeType.CLASSIC -> 40
            BikeType.SPORT -> 50
            BikeType.EBIKE -> 25
        }
}

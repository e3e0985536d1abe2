/*
 * Checks ride computations with plain JUnit: RideMath.stats over recorded points, monthly
 * Challenges and badges, the RideRecords week streak, and RideImpact estimates. All inputs are
 * fixed points and rides, and UTC is passed as the zone. Results therefore do not depend on the
 * machine's clock or time zone.
 */
package fr.garvolin.app.rides

import fr.garvolin.app.routing.GeoMath
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import org.junit.Assert.*
import org.junit.Test

class RideJobsTest {

    @Test fun rideStatisticsFromItsPoints() {
        // Points share one longitude, and s in seconds sets their time. A step of 0.00045° of
        // latitude is about 50 m, so 50 m in 10 s gives the 5 m/s maximum.
        fun p(lat: Double, s: Int, ele: Double, hr: Int?) = RidePoint(lat, 5.0, ele, s * 1000L, null, hr)
        val pts = listOf(
            p(45.0, 0, 100.0, 120), p(45.00045, 10, 104.0, 130), p(45.0009, 20, 101.0, 0), p(45.00135, 30, 112.0, 140),
            p(45.011, 40, 112.0, null), // 1 km in 10 s: a GPS jump, ignored
            p(45.011, 100, 112.0, null), // a minute stopped: not moving time
        )
        val s = RideMath.stats(pts)
        assertEquals(GeoMath.distance(pts[0].position, pts[3].position), s.distanceMeters, 0.5)
        // Only the first three 10 s steps count; the jump and the stop are left out.
        assertEquals(30L, s.movingSeconds)
        // Elapsed time is the last time minus the first, whatever the points in between.
        assertEquals(100L, s.elapsedSeconds)
        assertEquals(5.0, s.maxSpeedMps, 0.1)
        assertEquals(12.0, s.ascendMeters, 0.01) // 100 → 104 → 101 are under the 6 m threshold
        // The 0 reading and the nulls are skipped: (120 + 130 + 140) / 3 = 130.
        assertEquals(130, s.avgHeartRate)
        assertEquals(140, s.maxHeartRate)
        // Without an elevation on every point, no ascent.
        assertEquals(0.0, RideMath.stats(pts.mapIndexed { i, it -> if (i == 2) it.copy(ele = null) else it }).ascendMeters, 0.0)
    }

    @Test fun challengesStreakAndImpact() {
        fun ride(date: String, km: Double, up: Double) = RideSummary(date, date,
            LocalDate.parse(date).atTime(10, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), "CYCLEWAY",
            RideStats(km * 1000, 3600, 3600, 8.0, up))
        val rides = listOf(ride("2024-03-05", 20.0, 800.0), ride("2024-03-20", 30.0, 900.0), ride("2024-02-28", 50.0, 0.0))
        val march = Challenges.forMonth(rides, YearMonth.of(2024, 3), 0, ZoneOffset.UTC)
        assertEquals(listOf(Challenge.Kind.DISTANCE, Challenge.Kind.RIDES, Challenge.Kind.CLIMB), march.map { it.kind })
        // The two rides in the month give 20 + 30 = 50 km, 2 rides and 800 + 900 = 1700 m. The
        // earlier month's 50 km ride is not counted.
        assertEquals(listOf(50.0 to 100.0, 2.0 to 6.0, 1700.0 to 1500.0), march.map { it.current to it.target })
        // Across all rides, only the climb target is met (1700 ≥ 1500). The older ride's 50 km
        // alone stays under 100.
        assertEquals(listOf(Challenge.Kind.CLIMB), Challenges.badges(rides, 0, ZoneOffset.UTC).map { it.challenge.kind })
        // No ride yet in the week of the 26th: the streak counts from the week before, and stops at the gap.
        assertEquals(1, RideRecords.weekStreak(rides, LocalDate.of(2024, 3, 26), ZoneOffset.UTC))

        val hour = RideStats(18_000.0, 3600, 3600, 6.0, 0.0)
        val impact = RideImpact.of(hour, 85, ebike = false)
        // This is 18 km in one hour for an 85 kg rider. The same hour with ebike = true expects
        // fewer kcal.
        assertEquals(476, impact.kcal)
        assertEquals(286, RideImpact.of(hour, 85, ebike = true).kcal)
        assertEquals(3.6, impact.co2Kg, 1e-9)
        assertEquals(1.17, impact.fuelLiters, 1e-9)
    }
}

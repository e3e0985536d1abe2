package fr.garvolin.app.navigation

import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.Lang
import fr.garvolin.app.routing.*
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.*
import org.junit.Test

class NavigationJobsTest {
    private val route = TrackRouteBuilder.build(GpxParser.parse(L_GPX.byteInputStream()), RideProfile.CYCLEWAY, RiderProfile())

    @Test fun progressAlongTheRouteBringsInstructionsThenArrival() {
        I18n.force(Lang.FR)
        val tracker = RouteTracker(route)
        val planner = AnnouncementPlanner()
        val start = tracker.update(LatLon(45.0, 5.0))
        assertEquals(Maneuver.LEFT, start.nextInstruction?.maneuver)
        assertEquals(314.5, start.distanceToNextMeters, 1.0)
        assertEquals(759.3, start.remainingMeters, 1.0)
        assertEquals(route.durationSeconds, start.remainingSeconds, 1.0)
        assertNull(planner.nextAnnouncement(start))
        val early = tracker.update(LatLon(45.0, 5.002))
        assertEquals("Dans 150 mètres, tournez à gauche", planner.nextAnnouncement(early))
        assertNull(planner.nextAnnouncement(early))
        val now = tracker.update(LatLon(45.0, 5.0039))
        assertEquals("Tournez à gauche", planner.nextAnnouncement(now))
        assertEquals(Maneuver.ARRIVE, now.thenInstruction?.maneuver)
        val end = tracker.update(LatLon(45.004, 5.004))
        assertTrue(end.arrived)
        assertEquals("Vous êtes arrivé à destination.", planner.nextAnnouncement(end))
        assertNull(planner.nextAnnouncement(end))
        // Off route after three fixes 110 m away, back on at the first fix on it.
        val off = (1..3).map { tracker.update(LatLon(44.999, 5.001)).offRoute } + tracker.update(LatLon(45.0, 5.001)).offRoute
        assertEquals(listOf(false, false, true, false), off)
    }

    @Test fun climbsDescentsAndHaptics() {
        // 7 % up over 500 m is a climb; 7 % down is not a descent (8 % needed).
        val climbs = ClimbDetector.detect(doubleArrayOf(0.0, 500.0, 1000.0, 1500.0), listOf(100.0, 135.0, 135.0, 100.0))
        assertEquals(1, climbs.size)
        assertEquals(7.0, climbs[0].gradePercent, 0.5)
        assertTrue(ClimbDetector.detect(doubleArrayOf(0.0, 150.0), listOf(0.0, 30.0)).isEmpty())
        assertEquals(HapticCue.LEFT, HapticPatterns.cueFor(Maneuver.SHARP_LEFT))
        assertEquals(HapticCue.ARRIVE, HapticPatterns.cueFor(Maneuver.ARRIVE))
        assertNull(HapticPatterns.cueFor(Maneuver.KEEP_LEFT))
    }

    @Test fun sunsetAndPolarDay() {
        val paris = Sun.sunset(LocalDate.of(2024, 6, 21), LatLon(48.85, 2.35))!!
        val expected = Instant.parse("2024-06-21T19:58:00Z")
        assertTrue(Math.abs(paris.epochSecond - expected.epochSecond) < 300)
        assertNull(Sun.sunset(LocalDate.of(2024, 6, 21), LatLon(69.65, 18.96)))
    }
}

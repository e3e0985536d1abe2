/*
 * Runs the offline BRouter engine on segment files made in a temporary folder. It checks a trip
 * through a via point, with its turn instructions and longer alternatives. It also checks a
 * refusal that names the missing tile, and a round trip that closes on its start. Each segment
 * file holds 64 zero bytes; only its name and place under segmentsDir are set by the tests.
 */
package fr.garvolin.app.routing

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineBRouterEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Segments as OfflineRoutingData keeps them: <segmentsDir>/<tile>.rd5. */
    private fun engine(vararg tiles: String): OfflineBRouterEngine {
        val dir = tmp.newFolder()
        // Files are named <tile>.rd5 inside segments4. profilesDir is named but never created
        // here.
        val segments = File(dir, "segments4").apply { mkdirs(); tiles.forEach { File(this, "$it.rd5").writeBytes(ByteArray(64)) } }
        return OfflineBRouterEngine(object : BRouterFiles {
            override val profilesDir = File(dir, "profiles")
            override val segmentsDir = segments
        }, 64)
    }

    /**
     * a to via runs about 1.1 km north; via to b runs about 1.2 km east at this latitude.
     */
    private val a = LatLon(45.18, 5.72)
    private val via = LatLon(45.19, 5.72)
    private val b = LatLon(45.19, 5.735)

    @Test fun routeBetweenPointsFromSegmentFiles() = runBlocking {
        val routes = engine("E5_N45").route(RouteRequest(a, b, RideProfile.CYCLEWAY, RoutePreferences(), via = listOf(via)))
        val r = routes.first()
        assertEquals(a, r.points.first())
        assertEquals(b, r.points.last())
        // The length must equal the two straight legs summed, within 2 m.
        assertEquals(GeoMath.distance(a, via) + GeoMath.distance(via, b), r.distanceMeters, 2.0)
        assertTrue(r.durationSeconds > 0)
        // North then east: a right turn at the via point, then the arrival.
        assertEquals(listOf(Maneuver.CONTINUE, Maneuver.RIGHT, Maneuver.ARRIVE), r.instructions.map { it.maneuver })
        assertEquals(r.points.indexOf(via), r.instructions[1].pointIndex)
        // Alternatives are asked for: they come back distinct and longer.
        assertTrue(routes.size > 1 && routes.drop(1).all { it.distanceMeters > r.distanceMeters })
    }

    @Test fun missingSegmentIsRefusedWithItsName() = runBlocking {
        val e = runCatching { engine("E5_N45").route(RouteRequest(a, LatLon(45.2, 10.1), RideProfile.ROAD, RoutePreferences())) }
            .exceptionOrNull()
        // A destination at 10.1° east falls in the tile starting at 10°, E10_N45, which has no
        // file.
        assertTrue(e is RoutingException && e.message!!.contains("E10_N45"))
    }

    @Test fun loopClosesOnItsStartInTheAskedDirection() = runBlocking {
        // LoopSpec(1000, 90) asks for radius 1000 and direction 90. The asserts below read that
        // direction as east, since 0.02° of longitude is about 1.6 km here.
        val r = engine("E5_N45").route(RouteRequest(a, a, RideProfile.ROAD, RoutePreferences(), loop = LoopSpec(1000, 90))).single()
        assertEquals(a, r.points.first())
        assertEquals(a, r.points.last())
        assertTrue(r.distanceMeters in 5500.0..6500.0)
        assertTrue(r.points.maxOf { it.lon } > a.lon + 0.02) // ~2 km east
    }
}

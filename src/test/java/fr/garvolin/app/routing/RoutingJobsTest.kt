/*
 * Tests route planning without a server: turning a GPX track into a route, saving and restoring
 * it, joining a track from a near or far point, calibrating round trips, and falling back offline
 * when the server is unreachable. FakeEngine answers with a two-point route of a chosen length and
 * records every request. Tests can therefore check both the routes RoutePlanning returns and what
 * it asked for. request is internal and used by tests in other packages.
 */
package fr.garvolin.app.routing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.geocoding.Place
import fr.garvolin.app.navigation.RoutePlanning
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An L-shaped track: 314 m east, then 445 m north. */
internal val L_GPX = """<?xml version="1.0"?><gpx><trk><name>Boucle</name><trkseg>
<trkpt lat="45.0" lon="5.0"><ele>200</ele></trkpt><trkpt lat="45.0" lon="5.002"><ele>202</ele></trkpt>
<trkpt lat="45.0" lon="5.004"><ele>204</ele></trkpt><trkpt lat="45.002" lon="5.004"><ele>206</ele></trkpt>
<trkpt lat="45.004" lon="5.004"><ele>208</ele></trkpt></trkseg></trk></gpx>"""

/**
 * to defaults to from, giving a request that starts and ends at one point, as loops need.
 */
internal fun request(from: LatLon, to: LatLon = from) = RouteRequest(from, to, RideProfile.CYCLEWAY, RoutePreferences())

/** Answers every request with a straight route whose length [dist] gives (negative: failure). */
internal class FakeEngine(val dist: (RouteRequest) -> Double) : RoutingEngine {
    // Appended before the length is checked, so failed requests are recorded too.
    val seen = mutableListOf<RouteRequest>()
    override val id = "fake"
    override suspend fun route(request: RouteRequest): List<Route> {
        seen += request
        // A negative length becomes RoutingException; this is how tests make one direction fail.
        val d = dist(request).takeIf { it >= 0 } ?: throw RoutingException("no route")
        // One ARRIVE instruction on point 1, a 100 s duration and no climb.
        return listOf(Route(listOf(request.from, request.to), null, listOf(Instruction(Maneuver.ARRIVE, "", "", 1, 0.0)),
            d, 100.0, 0.0, 0.0, Breakdown(emptyMap()), Breakdown(emptyMap()), request.profile))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoutingJobsTest {
    private val rider = RiderProfile()
    /**
     * The track goes 0.004° east then 0.004° north, about 314 m and 445 m. Elevation rises 2 m per
     * point, from 200 to 208.
     */
    private val track = GpxParser.parse(L_GPX.byteInputStream())

    @Test fun gpxBecomesAFollowableRouteAndSavedRouteRoundTrips() {
        // FakeEngine returns 0 here. The constant 1.25 passed second multiplies the rider's time
        // estimate, as the duration assert shows.
        val planning = RoutePlanning(FakeEngine { 0.0 }, { 1.25 }, { rider })
        val route = planning.trackRoute(track, request(track.points.first(), track.points.last()))
        assertEquals(track.points, route.points)
        // Heading east then north is a left turn at the corner, point 2; ARRIVE sits on the last
        // point, 4.
        assertEquals(listOf(Maneuver.LEFT to 2, Maneuver.ARRIVE to 4), route.instructions.map { it.maneuver to it.pointIndex })
        // 314 + 445 ≈ 759.3 m; the climb is 208 − 200 = 8 m.
        assertEquals(759.3, route.distanceMeters, 1.0)
        assertEquals(8.0, route.ascendMeters, 0.01)
        assertEquals(rider.estimateSeconds(route.distanceMeters, 8.0) * 1.25, route.durationSeconds, 0.01)

        val saved = SavedRoute.of("Boucle", route, null, Place("B", "", track.points.last()), emptyList(), isLoop = false)
        val json = Json.encodeToString(SavedRoute.serializer(), saved)
        assertEquals(saved, Json.decodeFromString(SavedRoute.serializer(), json))
        // The restored route's duration comes back divided by 1.25, the rider estimate without the
        // factor.
        val back = saved.toRoute()
        assertEquals(route.points, back.points)
        assertEquals(route.elevations, back.elevations)
        assertEquals(route.durationSeconds / 1.25, back.durationSeconds, 0.01)
        val reparsed = GpxParser.parse(saved.toGpx().byteInputStream())
        assertEquals(track.points, reparsed.points)
        assertEquals(track.elevations, reparsed.elevations)
    }

    @Test fun unreadableSavedRoutesAreKeptAsideBeforeTheNextSave() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The JSON is cut off inside a string, so it cannot be parsed.
        val broken = "[{\"id\":\"a\",\"name\":\"Bou"
        File(app.filesDir, "saved_routes.json").writeText(broken)
        val store = SavedRoutesStore(app)
        // An unreadable file loads as no routes at all.
        assertEquals(emptyList<SavedRoute>(), store.routes.value)
        store.delete("a")
        // The first save, reached here through delete, leaves the unreadable text in
        // saved_routes.json.bak.
        assertEquals(broken, File(app.filesDir, "saved_routes.json.bak").readText())
    }

    @Test fun gpxWithADoctypeIsRefused() {
        // The DOCTYPE declares an entity. The whole document must be refused even though its two
        // waypoints are valid.
        val doctype = "<?xml version=\"1.0\"?><!DOCTYPE gpx [<!ENTITY x \"y\">]><gpx><wpt lat=\"45\" lon=\"5\"/><wpt lat=\"46\" lon=\"5\"/></gpx>"
        assertTrue(runCatching { GpxParser.parse(doctype.byteInputStream()) }.exceptionOrNull() is GpxException)
    }

    @Test fun joiningTheTrackStraightOrRouted() = runBlocking {
        val engine = FakeEngine { GeoMath.distance(it.from, it.to) }
        val planning = RoutePlanning(engine, { 1.25 }, { rider })
        val full = planning.trackRoute(track, request(track.points.first()))
        // 11 m from the corner: straight leg, timed like the rest of the route.
        val near = LatLon(44.9999, 5.004)
        val joined = planning.alongTrack(full, near, 2, request(near))
        // The near point joins point 2 by a straight leg, and the track carries on from there.
        assertEquals(listOf(near) + track.points.drop(2), joined.points)
        val cum = GeoMath.cumulativeDistances(track.points)
        val share = (cum.last() - cum[2]) / cum.last()
        // About 445 m of 759 m remain, keeping roughly 59% of the full duration. To that is added
        // the 11 m leg at the rider's flat speed times 1.25.
        val expected = full.durationSeconds * share + GeoMath.distance(near, track.points[2]) / rider.flatSpeedMps * 1.25
        assertEquals(expected, joined.durationSeconds, 0.05)
        // 1.1 km away: the approach is routed to the join point, without via points or loop.
        val far = LatLon(44.99, 5.004)
        planning.alongTrack(full, far, 2, request(far).copy(via = listOf(near), loop = LoopSpec(1, 0)))
        // single also shows that trackRoute and the near join never called the engine; only the
        // far approach did.
        val asked = engine.seen.single()
        // Only the start and the join point go to the engine; the caller's via point and loop are
        // dropped.
        assertEquals(listOf(far, track.points[2]), asked.allPoints)
        assertEquals(null, asked.loop)
    }

    @Test fun loopsAreCalibratedAndFailedDirectionsDropped() = runBlocking {
        // Direction 90 always fails. Direction 0 returns 7.15 times the radius (5.5 × 1.3), an
        // overshoot that calibration must correct.
        val engine = FakeEngine { r -> if (r.loop!!.directionDeg == 90) -1.0 else r.loop!!.radiusMeters * 5.5 * 1.3 }
        val start = LatLon(45.0, 5.0)
        // The destination given in the request is ignored: every loop request goes back to the
        // start.
        val loops = RoutePlanning(engine, { 1.0 }, { rider }).loops(request(start, LatLon(46.0, 6.0)), 11_000.0, listOf(0, 90))
        assertEquals(1, loops.size)
        val zero = engine.seen.filter { it.loop!!.directionDeg == 0 }
        // The first radius is 11 000 / 5.5 = 2000. The engine answers 14 300 m, so the radius is
        // scaled by 11 000 / 14 300 to 1538.
        assertEquals(listOf(2000, 1538), zero.map { it.loop!!.radiusMeters })
        assertTrue(engine.seen.all { it.to == start })
        val params = BRouterParams.build(zero[0], 0)
        // lonlats carries longitude first with six decimals, and only the start point.
        assertEquals("5.000000,45.000000", params["lonlats"])
        assertEquals(listOf("4", "2000", "0"), listOf(params["engineMode"], params["roundTripDistance"], params["direction"]))
        // When every direction fails, loops throws RoutingException instead of returning an empty
        // list.
        val none = runCatching { RoutePlanning(engine, { 1.0 }, { rider }).loops(request(start), 11_000.0, listOf(90)) }
        assertTrue(none.exceptionOrNull() is RoutingException)
    }

    @Test fun networkFailureFallsBackOffline() = runBlocking {
        // A free port is taken and released at once. Nothing listens there, so the connection is
        // refused.
        val port = ServerSocket(0).use { it.localPort }
        val online = GraphHopperEngine(OkHttpClient(), "http://127.0.0.1:$port/", "")
        val gh = runCatching { online.route(request(LatLon(45.0, 5.0), LatLon(45.1, 5.1))) }.exceptionOrNull()
        assertTrue(gh is RoutingException && gh.network)
        val files = object : BRouterFiles {
            override val profilesDir = File("target")
            override val segmentsDir = File("target/no-segments")
        }
        // The online engine always fails and the offline one finds no segments. The error must
        // still name the missing tile and stay flagged as a network failure.
        val hybrid = HybridRoutingEngine(online, OfflineBRouterEngine(files, 64), { true }, { true })
        val missing = runCatching { hybrid.route(request(LatLon(45.0, 5.0), LatLon(45.1, 5.1))) }.exceptionOrNull()
        assertTrue(missing is RoutingException && missing.network && missing.message!!.contains("E5_N45"))
    }
}

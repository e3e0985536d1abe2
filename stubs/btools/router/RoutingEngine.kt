// Stand-in for BRouter's router (btools.router: RoutingEngine, RoutingContext, RoutingParamCollector,
// FormatJson and what they take). BRouter is a routing engine that no Maven repository serves, so this
// plain stand-in does what the app's calls need without a road graph: it builds a track of straight
// legs through the waypoints, with a track point at least every 100 m as on roads (haversine distances,
// time at a cruising speed of the profile, ascent 0 as no elevation is known), with one voice hint per
// waypoint (the last one is the arrival, which the app's reader adds itself), and formats it as
// BRouter's GeoJSON. Like
// the engine it stands for, it needs the segment file (<segmentDir>/E5_N45.rd5, 5°x5° tiles) of every
// tile the track crosses, and reports "datafile ... not found" otherwise; with no segmentDir (null)
// nothing is checked. engineMode 4 is a loop: a closed polygon of radius roundTripDistance around a
// centre that lies in the "direction" (degrees) from the start. alternativeidx k > 0 bends each leg
// sideways at its middle by 15 % x k of its length, so alternatives differ and are longer.
//
// Call sequence (the app's OfflineBRouterEngine and the replacement BRouter HTTP server use the same):
//   val c = RoutingParamCollector(); val wps = c.getWayPointList("lon,lat|lon,lat")
//   val rc = RoutingContext().apply { localFunction = "trekking" }   // profile name or path to <name>.brf
//   c.setParams(rc, wps, mapOf("alternativeidx" to "0", "roundTripDistance" to "2000", "profile:maxSpeed" to "40"))
//   val e = RoutingEngine(null, null, segmentsDirOrNull, wps, rc, engineMode); e.doRun(0)
//   e.errorMessage ?: FormatJson(rc).format(e.foundTrack!!)
package btools.router

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** A waypoint or a track point, in degrees. */
class OsmNodeNamed(val lon: Double, val lat: Double, var name: String? = null)

class RoutingContext {
    /** The profile file (<profile>.brf) or the profile's name; its name picks the cruising speed. */
    var localFunction: String? = null
    var memoryclass = 64
    var alternativeIdx = 0
    var roundTripDistance: Int? = null
    var startDirection: Int? = null
    /** The profile:* parameters, without their prefix. */
    val keyValues = LinkedHashMap<String, String>()

    /** Cruising speed (km/h) of the profile, capped by its maxSpeed parameter. */
    internal val speedKmh: Double
        get() {
            val base = when (localFunction?.let { File(it).name.removeSuffix(".brf") }) {
                "fastbike" -> 25.0
                "trekking" -> 18.0
                "gravel" -> 17.0
                "mtb" -> 14.0
                else -> 16.0
            }
            return minOf(base, keyValues["maxSpeed"]?.toDoubleOrNull() ?: base)
        }
}

class RoutingParamCollector {
    /** "lon,lat|lon,lat|…" to waypoints named from, via1…, to. */
    fun getWayPointList(lonLats: String): List<OsmNodeNamed> {
        val parts = lonLats.split('|').filter { it.isNotBlank() }
        return parts.mapIndexed { i, s ->
            val (lon, lat) = s.split(',').map { it.trim().toDouble() }
            OsmNodeNamed(lon, lat, if (i == 0) "from" else if (i == parts.lastIndex) "to" else "via$i")
        }
    }

    fun setParams(rc: RoutingContext, waypoints: List<OsmNodeNamed>, params: Map<String, String>) {
        params["alternativeidx"]?.toIntOrNull()?.let { rc.alternativeIdx = it.coerceIn(0, 3) }
        params["roundTripDistance"]?.toIntOrNull()?.let { rc.roundTripDistance = it }
        params["direction"]?.toIntOrNull()?.let { rc.startDirection = it }
        params.filterKeys { it.startsWith("profile:") }.forEach { (k, v) -> rc.keyValues[k.removePrefix("profile:")] = v }
    }
}

/** [hints]: point index, BRouter command (1 straight, 2..7 left/right turns, 10 u-turn) and distance to the next hint. */
class OsmTrack internal constructor(val nodes: List<OsmNodeNamed>, val hints: List<Triple<Int, Int, Double>>, val speedKmh: Double) {
    val legMeters: List<Double> = nodes.zipWithNext { a, b -> Geo.distance(a, b) }
    val distance: Double = legMeters.sum()
    val totalTime: Double = distance / (speedKmh / 3.6)
}

/**
 * outfileBase and logfileBase are ignored here, so no track or log file is ever written. BRouter,
 * by contrast, writes its output files under outfileBase when one is given.
 */
class RoutingEngine(
    outfileBase: String?,
    logfileBase: String?,
    private val segmentDir: File?,
    private val waypoints: List<OsmNodeNamed>,
    private val rc: RoutingContext,
    private val engineMode: Int = 0,
) {
    /** Quiet mode: this stand-in prints nothing either way. */
    var quite = false
    var errorMessage: String? = null
        private set
    var foundTrack: OsmTrack? = null
        private set

    /**
     * maxRunningTime is ignored here and the track is built at once, whereas BRouter stops a
     * search that runs longer than this many milliseconds, with 0 meaning no limit.
     */
    fun doRun(maxRunningTime: Long) {
        try {
            val stops = when (engineMode) {
                0 -> waypoints.also { require(it.size >= 2) { "we need two lat/lon points at least!" } }
                4 -> loop(waypoints.first(), rc.roundTripDistance ?: error("roundTripDistance missing"), rc.startDirection ?: 0)
                else -> error("engineMode $engineMode not supported")
            }
            val corners = stops.zipWithNext { a, b -> listOf(a) + bend(a, b) }.flatten() + stops.last()
            val nodes = corners.zipWithNext { a, b -> listOf(a) + between(a, b) }.flatten() + stops.last()
            nodes.map { tileName(it) }.distinct().firstOrNull { segmentDir != null && !File(segmentDir, "$it.rd5").isFile }?.let {
                errorMessage = "datafile $it.rd5 not found"
                return
            }
            foundTrack = OsmTrack(nodes, hints(nodes, if (engineMode == 4) listOf(stops.first()) else waypoints.dropLast(1)), rc.speedKmh)
        } catch (e: Exception) {
            errorMessage = e.message ?: e.toString()
        }
    }

    /** A circle of [radius] m through [start], its centre in [direction]°, as 16 straight legs. */
    private fun loop(start: OsmNodeNamed, radius: Int, direction: Int): List<OsmNodeNamed> {
        val centre = Geo.destination(start, direction.toDouble(), radius.toDouble())
        return listOf(start) + (1 until 16).map { k -> Geo.destination(centre, direction + 180.0 + k * 22.5, radius.toDouble()) } + start
    }

    /** Alternative k > 0: a point beside the middle of the leg, alternately left and right. */
    private fun bend(a: OsmNodeNamed, b: OsmNodeNamed): List<OsmNodeNamed> {
        val k = rc.alternativeIdx
        if (k == 0) return emptyList()
        val mid = OsmNodeNamed((a.lon + b.lon) / 2, (a.lat + b.lat) / 2)
        return listOf(Geo.destination(mid, Geo.bearing(a, b) + if (k % 2 == 1) -90.0 else 90.0, Geo.distance(a, b) * 0.15 * k))
    }

    /** Points along a straight leg at most 100 m apart, as the engine's road nodes lie a few tens of metres apart. */
    private fun between(a: OsmNodeNamed, b: OsmNodeNamed): List<OsmNodeNamed> {
        val d = Geo.distance(a, b)
        val n = ceil(d / 100).toInt()
        return (1 until n).map { Geo.destination(a, Geo.bearing(a, b), d * it / n) }
    }

    /** One hint at each waypoint: straight at the start, then the turn from the incoming to the outgoing leg. */
    private fun hints(nodes: List<OsmNodeNamed>, at: List<OsmNodeNamed>): List<Triple<Int, Int, Double>> {
        val idx = at.map { w -> nodes.indexOfFirst { it === w } }
        return idx.mapIndexed { h, i ->
            val turn = if (i == 0) 0.0 else ((Geo.bearing(nodes[i], nodes[i + 1]) - Geo.bearing(nodes[i - 1], nodes[i]) + 540) % 360) - 180
            val command = when {
                abs(turn) < 20 -> 1
                abs(turn) < 60 -> if (turn < 0) 3 else 6
                abs(turn) < 120 -> if (turn < 0) 2 else 5
                abs(turn) < 170 -> if (turn < 0) 4 else 7
                else -> 10
            }
            val next = idx.getOrElse(h + 1) { nodes.lastIndex }
            Triple(i, command, (i until next).sumOf { Geo.distance(nodes[it], nodes[it + 1]) })
        }
    }

    private fun tileName(p: OsmNodeNamed): String {
        val lon = (floor(p.lon / 5) * 5).toInt()
        val lat = (floor(p.lat / 5) * 5).toInt()
        return (if (lon >= 0) "E$lon" else "W${-lon}") + "_" + (if (lat >= 0) "N$lat" else "S${-lat}")
    }
}

class FormatJson(private val rc: RoutingContext) {
    /** BRouter's GeoJSON: a LineString [lon, lat] and properties (lengths and times as strings, messages, voicehints). */
    fun format(t: OsmTrack): String = buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            add(buildJsonObject {
                put("type", "Feature")
                putJsonObject("properties") {
                    put("creator", "BRouter stand-in")
                    put("name", "brouter_${rc.localFunction?.let { File(it).name.removeSuffix(".brf") }}_${rc.alternativeIdx}")
                    put("track-length", t.distance.roundToInt().toString())
                    put("filtered ascend", "0")
                    put("plain-ascend", "0")
                    put("total-time", t.totalTime.roundToInt().toString())
                    putJsonArray("voicehints") {
                        t.hints.forEach { (i, cmd, d) -> add(row(i, cmd, 0, Math.round(d * 10) / 10.0, 0)) }
                    }
                    putJsonArray("messages") {
                        add(row("Longitude", "Latitude", "Elevation", "Distance", "CostPerKm", "ElevCost", "TurnCost", "NodeCost", "InitialCost", "WayTags", "NodeTags", "Time", "Energy"))
                        t.nodes.drop(1).forEachIndexed { i, n ->
                            val time = (t.legMeters.take(i + 1).sum() / (t.speedKmh / 3.6)).roundToInt()
                            add(row("${(n.lon * 1e6).roundToInt()}", "${(n.lat * 1e6).roundToInt()}", "", "${t.legMeters[i].roundToInt()}", "0", "0", "0", "0", "0", "", "", "$time", "0"))
                        }
                    }
                }
                putJsonObject("geometry") {
                    put("type", "LineString")
                    putJsonArray("coordinates") { t.nodes.forEach { add(row(r6(it.lon), r6(it.lat))) } }
                }
            })
        }
    }.toString()

    private fun r6(v: Double) = Math.round(v * 1e6) / 1e6
    private fun row(vararg v: Any): JsonArray = buildJsonArray {
        v.forEach { add(if (it is Number) JsonPrimitive(it) else JsonPrimitive(it.toString())) }
    }
}

internal object Geo {
    private const val R = 6_371_000.0

    fun distance(a: OsmNodeNamed, b: OsmNodeNamed): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).let { it * it } + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).let { it * it }
        return 2 * R * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    fun bearing(a: OsmNodeNamed, b: OsmNodeNamed): Double {
        val p1 = Math.toRadians(a.lat)
        val p2 = Math.toRadians(b.lat)
        val dl = Math.toRadians(b.lon - a.lon)
        return Math.toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)))
    }

    fun destination(from: OsmNodeNamed, bearingDeg: Double, meters: Double): OsmNodeNamed {
        val d = meters / R
        val t = Math.toRadians(bearingDeg)
        val p1 = Math.toRadians(from.lat)
        val p2 = asin(sin(p1) * cos(d) + cos(p1) * sin(d) * cos(t))
        val l2 = Math.toRadians(from.lon) + atan2(sin(t) * sin(d) * cos(p1), cos(d) - sin(p1) * sin(p2))
        return OsmNodeNamed(Math.toDegrees(l2), Math.toDegrees(p2))
    }
}

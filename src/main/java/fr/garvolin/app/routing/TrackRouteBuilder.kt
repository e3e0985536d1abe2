package fr.garvolin.app.routing

import kotlin.math.abs

/**
 * Convertit une [GpxTrack] (tracé existant) en [Route] navigable.
 *
 * - les **points sont conservés tels quels** ;
 * - les **manœuvres sont calculées automatiquement** en détectant les virages significatifs
 *   sur le tracé ;
 * - le **temps** est reconstruit via l'allure de [RiderProfile.estimateSeconds].
 */
object TrackRouteBuilder {

    fun build(track: GpxTrack, profile: RideProfile, rider: RiderProfile): Route {
        val dist = GeoMath.cumulativeDistances(track.points)
        val (ascend, descend) = GeoMath.climbTotals(track.elevations)
        val total = dist.last()
        return Route(
            points = track.points,
            elevations = track.elevations,
            instructions = maneuvers(track.points, dist),
            distanceMeters = total,
            durationSeconds = rider.estimateSeconds(total, ascend),
            ascendMeters = ascend,
            descendMeters = descend,
            surface = Breakdown(emptyMap()),
            wayType = Breakdown(emptyMap()),
            profile = profile,
        )
    }

    private const val MIN_TURN_DEG = 30.0   // annonce un changement de cap au-dessus
    private const val MIN_GAP_M = 25.0      // ignore les « virages » parasites trop rapprochés
    private const val SIMPLIFY_TOLERANCE_M = 8.0

    /** Détecte les virages significatifs et les transforme en manœuvres (+ ARRIVE final). */
    internal fun maneuvers(points: List<LatLon>, dist: DoubleArray): List<Instruction> {
        val simplified = simplify(points)
        // idx points into points, not into simplified.
        data class Raw(val idx: Int, val delta: Double)
        val turns = mutableListOf<Raw>()
        // Bearings use only the kept vertices, so wiggles under the 8 m tolerance produce no
        // turns.
        for (k in 1 until simplified.lastIndex) {
            val i0 = simplified[k - 1]; val i1 = simplified[k]; val i2 = simplified[k + 1]
            val delta = normalize(
                GeoMath.bearing(points[i1], points[i2]) - GeoMath.bearing(points[i0], points[i1])
            )
            // A change of exactly 30° already counts as a turn.
            if (!(abs(delta) < MIN_TURN_DEG)) {
                val last = turns.lastOrNull()
                // The gap is measured from the last kept turn. Within 25 m, only the sharper of
                // the two remains, at its own index.
                if (last == null || dist[i1] - dist[last.idx] >= MIN_GAP_M) {
                    turns.add(Raw(i1, delta))
                } else if (abs(delta) > abs(last.delta)) {
                    turns[turns.lastIndex] = Raw(i1, delta) // fond les virages proches en un seul
                }
            }
        }
        val out = turns.mapIndexed { n, raw ->
            val nextIdx = turns.getOrNull(n + 1)?.idx ?: points.lastIndex
            Instruction(
                maneuver = maneuverFor(raw.delta), streetName = "", text = "",
                pointIndex = raw.idx, distanceMeters = dist[nextIdx] - dist[raw.idx],
            )
        }
        return out + Instruction(
            maneuver = Maneuver.ARRIVE, streetName = "", text = "",
            pointIndex = points.lastIndex, distanceMeters = 0.0,
        )
    }

    /**
     * A positive delta is a right turn. For example, 70 gives RIGHT, -140 gives SHARP_LEFT and 170
     * gives U_TURN.
     */
    private fun maneuverFor(delta: Double): Maneuver = when {
        abs(delta) >= 165 -> Maneuver.U_TURN
        abs(delta) >= 130 -> if (delta > 0) Maneuver.SHARP_RIGHT else Maneuver.SHARP_LEFT
        abs(delta) >= 60 -> if (delta > 0) Maneuver.RIGHT else Maneuver.LEFT
        else -> if (delta > 0) Maneuver.SLIGHT_RIGHT else Maneuver.SLIGHT_LEFT
    }

    private fun normalize(deg: Double): Double {
        // Maps into (-180, 180]. For example, 350 becomes -10 and -190 becomes 170.
        var a = (deg + 540) % 360 - 180
        if (a == -180.0) a = 180.0
        return a
    }

    /** Ramer–Douglas–Peucker ; renvoie les indices à conserver (extrémités comprises). */
    internal fun simplify(points: List<LatLon>, tolerance: Double = SIMPLIFY_TOLERANCE_M): List<Int> {
        val keep = BooleanArray(points.size)
        // Needs at least one point. Both endpoints are always kept.
        keep[0] = true; keep[points.lastIndex] = true
        val stack = ArrayDeque<Pair<Int, Int>>()
        // An explicit stack rather than recursion, so long tracks do not deepen the call stack.
        stack.add(0 to points.lastIndex)
        while (stack.isNotEmpty()) {
            val (s, e) = stack.removeLast()
            var maxD = 0.0; var maxI = -1
            for (i in s + 1 until e) {
                val d = GeoMath.projectOnSegment(points[i], points[s], points[e]).second
                if (d > maxD) { maxD = d; maxI = i }
            }
            // The test is strictly above tolerance, so a point exactly 8 m off is dropped.
            if (maxI >= 0 && maxD > tolerance) {
                keep[maxI] = true
                stack.add(s to maxI); stack.add(maxI to e)
            }
        }
        return keep.indices.filter { keep[it] }
    }

    /**
     * Greffe l'itinéraire `approach` devant la partie de `track` qui commence à [joinIndex].
     *
     * - les instructions de `approach` (sans son ARRIVE) sont suivies de celles de `track`
     *   situées après [joinIndex], réindexées sur les nouveaux points ;
     * - les métriques de `track` sont proratisées à la distance conservée.
     */
    fun join(approach: Route, track: Route, joinIndex: Int): Route {
        // Assumes the approach ends on track point joinIndex, whose duplicate is dropped below.
        val mainRest = track.points.subList(joinIndex, track.points.size) // part à la jonction
        val approachOffset = approach.points.size - 1               // l'aller ajouté au début

        val points = approach.points + mainRest.drop(1)

        // Track instructions at joinIndex itself are dropped. For example, with joinIndex 10 and a
        // 5-point approach (offset 4), index 12 becomes 6.
        val instructions =
            approach.instructions.filter { it.maneuver != Maneuver.ARRIVE } +
                track.instructions.filter { it.pointIndex > joinIndex }
                    .map { it.copy(pointIndex = it.pointIndex - joinIndex + approachOffset) }

        val elevations = if (approach.elevations != null && track.elevations != null)
            // joinIndex + 1 matches the drop(1) applied to points.
            approach.elevations + track.elevations.subList(joinIndex + 1, track.elevations.size)
        else null

        // Métriques du tracé, proratisées à la partie conservée.
        val trackCumulative = GeoMath.cumulativeDistances(track.points)
        // For example, a 10 km track joined at 4 km gives a share of 0.6. The 1 m floor avoids
        // dividing by zero.
        val share = (trackCumulative.last() - trackCumulative[joinIndex]) /
            trackCumulative.last().coerceAtLeast(1.0)

        return track.copy(
            points = points,
            elevations = elevations,
            instructions = instructions,
            distanceMeters = track.distanceMeters * share + approach.distanceMeters,
            durationSeconds = track.durationSeconds * share + approach.durationSeconds,
            ascendMeters = track.ascendMeters * share + approach.ascendMeters,
            descendMeters = track.descendMeters * share + approach.descendMeters,
        )
    }
}

package fr.garvolin.app.navigation

import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.Instruction
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.Maneuver
import fr.garvolin.app.routing.Route
import kotlin.math.min

/**
 * Calcul de progression pur et testable : à chaque fix GPS, on projette la position sur le tracé,
 * on en déduit la distance parcourue/restante, la manœuvre à venir, la prochaine montée, l'ETA et
 * l'écart au tracé (hors-tracé).
 */
class RouteTracker(
    val route: Route,
    private val offRouteThresholdMeters: Double = 35.0,
    private val offRouteConfirmations: Int = 3,
    private val arrivalThresholdMeters: Double = 20.0,
) {
    /**
     * Distance from the route start to each point, indexed like route.points; every along-route
     * value below is measured on this scale.
     */
    private val cumulative = GeoMath.cumulativeDistances(route.points)
    private val totalLength = cumulative.last()
    /**
     * Centre of the local search window for the next fix, so it moves with every update.
     */
    var lastSegment = 0
        private set
    private var offRouteCount = 0

    val climbs: List<Climb> = ClimbDetector.detect(cumulative, route.elevations)

    /** Toutes les manœuvres de passage (hors les « CONTINUE » intermédiaires ; celui du départ est gardé). */
    private val maneuvers = route.instructions.filter { it.maneuver != Maneuver.CONTINUE || it.pointIndex == 0 }

    fun update(position: LatLon, accuracyMeters: Double = 0.0): NavigationProgress {
        val (seg, t, dist) = nearestSegment(position)
        lastSegment = seg

        // Linear interpolation in lat/lon along the chosen segment; min() keeps the index valid
        // for a one-point route.
        val snapped = LatLon(
            route.points[seg].lat + (route.points[min(seg + 1, route.points.lastIndex)].lat - route.points[seg].lat) * t,
            route.points[seg].lon + (route.points[min(seg + 1, route.points.lastIndex)].lon - route.points[seg].lon) * t,
        )
        // E.g. cumulative 1200 m and 1300 m at the segment ends with t = 0.4 gives 1240 m
        // traveled.
        val traveled = cumulative[seg] +
            (cumulative[min(seg + 1, cumulative.lastIndex)] - cumulative[seg]) * t
        val remaining = (totalLength - traveled).coerceAtLeast(0.0)

        // Scales the route's total duration by the remaining fraction: 3600 s, 10 km route, 2.5 km
        // left gives 900 s.
        val etaSeconds = if (totalLength > 0) route.durationSeconds * remaining / totalLength else 0.0

        // Écart au tracé : seuil + incertitude GPS reportée, plafonnée à 30 m.
        val offRouteThreshold = offRouteThresholdMeters + accuracyMeters.coerceAtMost(30.0)
        // E.g. accuracy 12 m gives 47 m, accuracy 80 m gives 65 m. Counts consecutive fixes beyond
        // it; one fix inside resets to zero.
        offRouteCount = if (dist > offRouteThreshold) offRouteCount + 1 else 0

        // Prochaine manœuvre : première manœuvre dont le point est devant la position courante.
        val nextIdx = maneuvers.indexOfFirst {
            // Index 0 is the departure. The 1 m margin treats a maneuver as passed once reached.
            // Relies on instructions being in route order.
            it.pointIndex > 0 && cumulative[it.pointIndex] > traveled + 1.0
        }
        val nextManeuver = maneuvers.getOrNull(nextIdx)
        // With no maneuver left, the destination stands in as the next target.
        val distToManeuver = nextManeuver?.let { (cumulative[it.pointIndex] - traveled) } ?: remaining
        // Manœuvre suivante après celle-ci, pour l'annonce « puis ».
        val afterNext = if (nextIdx >= 0) maneuvers.getOrNull(nextIdx + 1) else null

        // Uses the climb's end, so a climb in progress stays current; its distance is then clamped
        // to 0.
        val nextClimb = climbs.firstOrNull { it.endAlong > traveled }

        return NavigationProgress(
            snapped = snapped,
            distanceFromRouteMeters = dist,
            distanceAlongMeters = traveled,
            remainingMeters = remaining,
            remainingSeconds = etaSeconds,
            nextInstruction = nextManeuver,
            distanceToNextMeters = distToManeuver,
            thenInstruction = afterNext,
            offRoute = offRouteCount >= offRouteConfirmations,
            arrived = remaining < arrivalThresholdMeters && dist < offRouteThreshold,
            segmentIndex = seg,
            nextClimb = nextClimb,
            distanceToClimbMeters = nextClimb?.let { (it.startAlong - traveled).coerceAtLeast(0.0) } ?: 0.0,
        )
    }

    /** Recherche locale du segment le plus proche autour du dernier segment connu, puis globale si trop loin. */
    private fun nearestSegment(p: LatLon): Triple<Int, Double, Double> {
        // No segment exists: stays on index 0 with t = 0 and the distance to the single point.
        if (route.points.size < 2) return Triple(0, 0.0, GeoMath.distance(p, route.points.first()))
        val from = (lastSegment - 2).coerceAtLeast(0)
        // Clamped to size - 2, the last index that has a following point.
        val to = (lastSegment + 30).coerceAtMost(route.points.size - 2)
        var best = search(p, from, to)
        // The full scan runs only when the local best exceeds the base threshold, for example
        // after a jump or a loop back.
        if (best.third > offRouteThresholdMeters) {
            // Rattrapage global sur tout le tracé.
            val global = search(p, 0, route.points.size - 2)
            if (global.third < best.third) best = global
        }
        return best
    }

    private fun search(p: LatLon, from: Int, to: Int): Triple<Int, Double, Double> {
        var bestSeg = from
        var bestT = 0.0
        var bestD = Double.MAX_VALUE
        for (i in from..to) {
            val (t, d) = GeoMath.projectOnSegment(p, route.points[i], route.points[i + 1])
            // Strict comparison keeps the lowest index on equal distances.
            if (d < bestD) { bestD = d; bestSeg = i; bestT = t }
        }
        return Triple(bestSeg, bestT, bestD)
    }
}

/*
 * Splits a route into daily stages from a per-day distance goal, then rebuilds a standalone route
 * for one stage. split uses cumulative point distances to pick each stage's end index. stageRoute
 * slices the route with those indices. Each stage starts on the point where the previous one
 * ended.
 */
package fr.garvolin.app.trip

import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.Instruction
import fr.garvolin.app.routing.Maneuver
import fr.garvolin.app.routing.Route
import kotlin.math.ceil
import kotlin.math.max

/** Découpe un itinéraire en étapes journalières à partir d'un objectif kilométrique. */
object TripPlanner {

    fun split(route: Route, kmPerDay: Int): List<Stage> {
        val cumulative = GeoMath.cumulativeDistances(route.points)
        // Example: 250 km with a 100 km goal gives ceil(250 / 115) = 3 days. A zero-length route
        // still gets one day.
        val total = cumulative.last()
        // Tolère 15 % de dépassement de l'objectif journalier avant d'ajouter une étape.
        val days = max(1, ceil(total / (kmPerDay * 1000.0 * 1.15)).toInt())
        val stages = ArrayList<Stage>()
        var from = 0
        for (d in 1..days) {
            val target = total * d / days
            val to = if (d == days) route.points.lastIndex else {
                // Ends at the first point reaching an even share of the total, clamped so each
                // stage advances at least one point; the last day always ends on the final point.
                cumulative.indexOfFirst { it >= target }.coerceIn(from + 1, route.points.lastIndex)
            }
            val climb = GeoMath.climbTotals(route.elevations?.subList(from, to + 1))
            stages += Stage(d, from, to, cumulative[to] - cumulative[from], climb.first, climb.second)
            from = to
        }
        return stages
    }

    /** Sous-itinéraire d'une étape, prêt pour la navigation/la carte. */
    fun stageRoute(route: Route, stage: Stage): Route {
        val points = route.points.subList(stage.fromIndex, stage.toIndex + 1)
        // Duration scales with distance share: 40 km of a 200 km, 36000 s route gives 7200 s.
        val ratio = if (route.distanceMeters > 0) stage.distanceMeters / route.distanceMeters else 1.0
        // Keeps non-ARRIVE instructions from fromIndex up to, but not including, toIndex, shifts
        // their indices into the slice, then appends one ARRIVE at its last point.
        val instructions = route.instructions
            .filter { it.pointIndex in stage.fromIndex until stage.toIndex && it.maneuver != Maneuver.ARRIVE }
            .map { it.copy(pointIndex = it.pointIndex - stage.fromIndex) } +
            Instruction(Maneuver.ARRIVE, "", "", points.lastIndex, 0.0)
        return route.copy(
            points = points,
            elevations = route.elevations?.subList(stage.fromIndex, stage.toIndex + 1),
            instructions = instructions,
            distanceMeters = stage.distanceMeters,
            durationSeconds = route.durationSeconds * ratio,
            ascendMeters = stage.ascendMeters,
            descendMeters = stage.descendMeters,
        )
    }
}

package fr.garvolin.app.navigation

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.Breakdown
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.GpxTrack
import fr.garvolin.app.routing.Instruction
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.LoopSpec
import fr.garvolin.app.routing.Maneuver
import fr.garvolin.app.routing.RiderProfile
import fr.garvolin.app.routing.Route
import fr.garvolin.app.routing.RouteRequest
import fr.garvolin.app.routing.RoutingEngine
import fr.garvolin.app.routing.RoutingException
import fr.garvolin.app.routing.TrackRouteBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Planification des parcours : routes calculées (avec facteur de durée
 * appliqué), boucles et tracés GPX suivis.
 *
 * Les dépendances (routeur, facteur de durée, profil) arrivent dans le
 * constructeur.
 */
class RoutePlanning(
    private val routing: RoutingEngine,
    private val timeFactor: () -> Double,
    private val rider: () -> RiderProfile,
) {
    /** Calcule les routes (avec le facteur de durée appliqué). */
    suspend fun routes(request: RouteRequest): List<Route> {
        // Read once so every returned route uses the same factor.
        val factor = timeFactor()
        return routing.route(request).map { it.withTimeFactor(factor) }
    }

    /**
     * Parcours en boucle : propose une boucle par direction demandée, calibrée
     * pour coller à la longueur voulue. La longueur d'une boucle n'est pas
     * connue à l'avance : on la mesure puis on corrige le rayon une fois, en
     * proportion, si l'écart dépasse 15 %.
     */
    suspend fun loops(
        request: RouteRequest,
        lengthMeters: Double,
        directions: List<Int>,
    ): List<Route> = coroutineScope {
        val routes = directions.map { direction ->
            async {
                // Each direction runs on its own, so a failure just drops that direction.
                // runCatching would also catch cancellation, which is rethrown so the scope can
                // still cancel.
                runCatching {
                    // For example, 11000 m requested / 5.5 gives a 2000 m radius. The destination
                    // is set to the start so the route closes on itself.
                    var radius = lengthMeters / LOOP_LENGTH_PER_RADIUS
                    var route = routes(
                        request.copy(
                            to = request.from,
                            via = emptyList(),
                            loop = LoopSpec(radius.toInt(), direction),
                        ),
                    ).first()
                    val ratio = route.distanceMeters / lengthMeters
                    // Only one correction is made; the second result is kept even if it is still
                    // outside ±15 %.
                    if (ratio !in 0.85..1.15) {
                        // Scales in proportion: 11000 m wanted, 14000 m measured (ratio 1.27), so
                        // the radius becomes 2000 × 11000 / 14000 ≈ 1571 m.
                        radius *= lengthMeters / route.distanceMeters
                        route = routes(
                            request.copy(
                                to = request.from,
                                via = emptyList(),
                                loop = LoopSpec(radius.toInt(), direction),
                            ),
                        ).first()
                    }
                    DebugLog.d(
                        "Loops",
                        "Boucle direction $direction° : ${route.distanceMeters.toInt()} m " +
                            "pour ${lengthMeters.toInt()} m demandés",
                    )
                    route
                }.onFailure { t ->
                    if (t is CancellationException) throw t
                    DebugLog.w("Loops", "Boucle $direction° impossible : ${t.message}")
                }.getOrNull()
            }
        }.awaitAll().filterNotNull()
        // Thrown only when no direction gave a loop, which includes an empty directions list.
        if (routes.isEmpty()) {
            throw RoutingException(
                tr("Aucune boucle trouvée depuis ce point", "No loop found from this point"),
            )
        }
        routes
    }

    /** Convertit un tracé GPX en parcours navigable. */
    fun trackRoute(track: GpxTrack, request: RouteRequest): Route =
        TrackRouteBuilder.build(track, request.profile, rider())
            .withTimeFactor(timeFactor())

    /**
     * Rejoint un tracé depuis la position courante : l'approche -- routée, ou
     * à vol d'oiseau si le point de rejointe est tout proche -- est raccordée
     * au tracé au point d'index joinIndex.
     */
    suspend fun alongTrack(
        trackRoute: Route,
        position: LatLon,
        joinIndex: Int,
        request: RouteRequest,
    ): Route {
        // joinIndex must be a valid index into trackRoute.points, or this throws.
        val target = trackRoute.points[joinIndex]
        val approach =
            if (GeoMath.distance(position, target) < DIRECT_JOIN_M) {
                // Under 60 m no routing call is made.
                straight(position, target, trackRoute)
            } else {
                // Approche directe depuis la position courante, sans points
                // de passage ni boucle.
                routes(
                    request.copy(
                        from = position,
                        to = target,
                        via = emptyList(),
                        loop = null,
                    ),
                ).first()
            }
        // In the routed case, first() throws if the router returns no route; nothing here catches
        // it.
        return TrackRouteBuilder.join(approach, trackRoute, joinIndex)
    }

    /** Tronçon à vol d'oiseau de a à b, construit sur le modèle de like. */
    private fun straight(a: LatLon, b: LatLon, like: Route): Route {
        // Time uses flat speed, e.g. 50 m at 5 m/s gives 10 s, scaled by like's time factor.
        val d = GeoMath.distance(a, b)
        // The other fields come from like. The segment is treated as flat: both elevations repeat
        // like's first one, and ascent and descent are zero.
        return like.copy(
            points = listOf(a, b),
            elevations = like.elevations?.let { listOf(it.first(), it.first()) },
            instructions = listOf(Instruction(Maneuver.ARRIVE, "", "", 1, 0.0)),
            distanceMeters = d,
            durationSeconds = d / rider().flatSpeedMps * like.timeFactor,
            ascendMeters = 0.0, descendMeters = 0.0,
            surface = Breakdown(emptyMap()), wayType = Breakdown(emptyMap()),
        )
    }

    private companion object {
        /** En dessous, l'approche vers un tracé se fait à vol d'oiseau. */
        const val DIRECT_JOIN_M = 60.0
        /** Rapport approximatif entre la longueur d'une boucle et son rayon. */
        const val LOOP_LENGTH_PER_RADIUS = 5.5
    }
}

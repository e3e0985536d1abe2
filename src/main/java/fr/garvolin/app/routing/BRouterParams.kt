/*
 * Turns a route request into the ordered query parameters for a BRouter call. mapping picks the
 * BRouter profile name for the ride profile, then adds profile parameters from the avoid
 * preferences and the relief setting; supports calls it with and without one preference and
 * compares the results. build merges that mapping with the rider's mass, power and max speed, and
 * adds the coordinates, output format and loop or alternative settings. The object keeps no state.
 */
package fr.garvolin.app.routing

import java.util.Locale

/**
 * Traduit (profil, préférences, cycliste) en carte de paramètres BRouter.
 */
object BRouterParams {
    data class Mapping(val brouterProfile: String, val params: Map<String, String>)

    /** La préférence change-t-elle effectivement le calcul pour ce profil ? */
    fun supports(profile: RideProfile, preference: RoutePreference): Boolean =
        mapping(profile, RoutePreferences(setOf(preference))) !=
            mapping(profile, RoutePreferences(emptySet()))

    fun mapping(profile: RideProfile, prefs: RoutePreferences): Mapping {
        val p = mutableMapOf<String, String>()
        val base = when (profile) {
            RideProfile.GRAVEL -> {
                // Gravel always sends prefer_unpaved_paths, as 0 when unpaved paths are avoided
                // and 1 otherwise, so supports reports AVOID_UNPAVED as effective for it.
                p["prefer_unpaved_paths"] = if (prefs.contains(RoutePreference.AVOID_UNPAVED)) "0" else "1"
                if (prefs.contains(RoutePreference.AVOID_MAIN_ROADS)) p["consider_traffic_estimate"] = "1"
                "gravel"
            }
            RideProfile.CYCLEWAY -> {
                p["avoid_unsafe"] = "1"
                if (prefs.contains(RoutePreference.AVOID_MAIN_ROADS)) p["consider_traffic"] = "1"
                if (prefs.contains(RoutePreference.AVOID_UNPAVED)) p["unpavedPenalty"] = "3"
                if (prefs.contains(RoutePreference.AVOID_STEPS)) p["allow_steps"] = "0"
                "trekking"
            }
            RideProfile.ROAD -> {
                if (prefs.contains(RoutePreference.AVOID_MAIN_ROADS)) p["consider_traffic"] = "1"
                if (prefs.contains(RoutePreference.AVOID_STEPS)) p["allow_steps"] = "0"
                "fastbike"
            }
            // None of the avoid preferences changes the MTB map; only relief does.
            RideProfile.MTB -> "mtb"
        }
        when (prefs.relief) {
            // For example, ROAD with FLAT relief gets consider_elevation 1, uphillcost 150 and
            // uphillcutoff 0.5, while MTB gets hills 2 instead.
            Relief.FLAT -> when (profile) {
                RideProfile.MTB -> p["hills"] = "2"
                RideProfile.GRAVEL ->
                    p["consider_elevation"] = "1"
                else -> {
                    p["consider_elevation"] = "1"
                    p["uphillcost"] = "150"; p["uphillcutoff"] = "0.5"
                }
            }
            Relief.BALANCED -> {}
            Relief.SPORTY -> p["consider_elevation"] = "0"
        }
        return Mapping(base, p)
    }

    private fun riderParams(r: RiderProfile): Map<String, String> = mapOf(
        "totalMass" to r.totalMassKg.toString(),
        "bikerPower" to r.powerWatts.toString(),
        "maxSpeed" to r.maxSpeedKmh.toString(),
    )

    /** Indices d'alternatives demandés : 0..2 si alternatives souhaitées hors boucle, sinon 0. */
    fun alternativeIndices(request: RouteRequest): IntRange =
        if (request.alternatives && request.loop == null) 0..2 else 0..0

    /** Déduplique les variantes par proximité de longueur. */
    fun distinct(routes: List<Route>): List<Route> =
        routes.distinctBy { it.distanceMeters.toInt() / 20 }

    fun build(request: RouteRequest, alternativeIdx: Int): LinkedHashMap<String, String> {
        val m = mapping(request.profile, request.preferences)
        val out = LinkedHashMap<String, String>()
        val loop = request.loop
        // A loop request sends only its start point; other requests send every point of allPoints
        // in order.
        val points = if (loop != null) listOf(request.from) else request.allPoints
        // Coordinates are written longitude first with six decimals and separated by a pipe, so
        // (lon 2.5, lat 45.25) then (lon 3, lat 46) becomes 2.500000,45.250000|3.000000,46.000000.
        out["lonlats"] = points.joinToString("|") { "${fmt(it.lon)},${fmt(it.lat)}" }
        out["profile"] = m.brouterProfile
        out["alternativeidx"] = alternativeIdx.toString()
        out["format"] = "geojson"
        out["timode"] = "2"
        if (loop != null) {
            // Itinéraire en boucle depuis le point de départ.
            out["engineMode"] = "4"
            out["roundTripDistance"] = loop.radiusMeters.toString()
            out["direction"] = loop.directionDeg.toString()
        }
        (m.params + riderParams(request.rider)).forEach { (k, v) -> out["profile:$k"] = v }
        return out
    }

    /**
     * Locale.US forces a dot as the decimal separator, whatever the device locale.
     */
    private fun fmt(v: Double) = String.format(Locale.US, "%.6f", v)
}

/*
 * Converts a route request and an optional imported GPX track to and from a serializable saved
 * form that keeps positions as plain coordinate lists. The companion's of builds a session from a
 * live request, and request and gpxTrack rebuild the live objects from it. An unknown profile name
 * falls back to CYCLEWAY, and unknown preference names are dropped.
 */
package fr.garvolin.app.navigation

import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.GpxTrack
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.RiderProfile
import fr.garvolin.app.routing.RoutePreference
import fr.garvolin.app.routing.RoutePreferences
import fr.garvolin.app.routing.RouteRequest
import kotlinx.serialization.Serializable

/**
 * Session de navigation sauvegardee : la demande de trajet (destination,
 * etapes, profil, preferences, cycliste) et, le cas echeant, la trace GPX
 * importee.
 *
 * Les positions sont stockees en listes `[lat, lon]`, et les points de la
 * trace en `[lat, lon]` ou `[lat, lon, altitude]`.
 */
@Serializable
data class NavSession(
    val savedAt: Long,
    val to: List<Double>,
    val via: List<List<Double>>,
    val profile: String,
    val preferences: List<String>,
    val rider: RiderProfile,
    val trackName: String? = null,
    val track: List<List<Double>>? = null,
    val freeRide: Boolean = false,
) {

    /** Demande a rejouer depuis la position [from]. */
    fun request(from: LatLon): RouteRequest = RouteRequest(
        from = from,
        to = to.toLatLon(),
        profile = runCatching { RideProfile.valueOf(profile) }.getOrDefault(RideProfile.CYCLEWAY),
        preferences = RoutePreferences(
            preferences.mapNotNull { runCatching { RoutePreference.valueOf(it) }.getOrNull() }.toSet(),
        ),
        false,
        via = via.map { it.toLatLon() },
        rider = rider,
    )

    /**
     * Returns null when no track was saved. Elevations are kept only if every point has three
     * values, so [[1,2,10],[3,4]] yields two points and null elevations.
     */
    fun gpxTrack(): GpxTrack? = track?.let { points ->
        GpxTrack(
            name = trackName ?: tr("Trace importée", "Imported track"),
            points = points.map { it.toLatLon() },
            elevations = points.takeIf { p -> p.all { it.size == 3 } }?.map { it[2] },
            false,
        )
    }

    companion object {

        /**
         * Builds a session flagged freeRide with destination (0.0, 0.0), no via points, the
         * CYCLEWAY profile, no preferences and a default rider.
         */
        fun freeRide(now: Long = System.currentTimeMillis()): NavSession {
            return NavSession(now, listOf(0.0, 0.0), listOf(), "CYCLEWAY", listOf(), RiderProfile(), freeRide = true)
        }

        /**
         * Each track point becomes [lat, lon], plus elevations[i] when elevations exist, which is
         * the three-value shape gpxTrack checks for.
         */
        fun of(request: RouteRequest, track: GpxTrack?, now: Long = System.currentTimeMillis()): NavSession {
            return NavSession(
                savedAt = now,
                to = request.to.toList(),
                via = request.via.map { it.toList() },
                profile = request.profile.name,
                preferences = request.preferences.enabled.map { it.name },
                rider = request.rider,
                trackName = track?.name,
                track = track?.points?.mapIndexed { i, p ->
                    (p.toList() + listOfNotNull(track.elevations?.get(i)))
                },
            )
        }

        private fun LatLon.toList(): List<Double> = listOf(lat, lon)

        /**
         * Reads only indices 0 and 1, so a stored altitude is ignored here, and a list shorter
         * than two values throws.
         */
        private fun List<Double>.toLatLon(): LatLon = LatLon(this[0], this[1])
    }
}

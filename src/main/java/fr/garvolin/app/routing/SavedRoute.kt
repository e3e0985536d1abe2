package fr.garvolin.app.routing

import fr.garvolin.app.geocoding.Place
import kotlinx.serialization.Serializable
import java.util.Locale
import java.util.UUID

/**
 * Un itinéraire calculé, enregistré sur l'appareil.
 *
 * Auto-suffisant : géométrie (+ altitude par point), manœuvres et chiffres calculés
 * sont embarqués, rien n'est recalculé à l'ouverture.
 */
@Serializable
data class SavedRoute(
    val id: String,
    val name: String,
    val createdAt: Long,
    val profile: String,
    val start: SavedPlace?,
    val destination: SavedPlace,
    val via: List<SavedPlace> = emptyList(),
    val isLoop: Boolean = false,
    /** Géométrie `[lat, lon]` ou `[lat, lon, ele]`. */
    val points: List<List<Double>>,
    val instructions: List<SavedInstruction>,
    val distanceMeters: Double,
    /** Durée **sans** facteur type-de-vélo appliqué. */
    val durationSeconds: Double,
    val ascendMeters: Double,
    val descendMeters: Double,
) {
    /** Profil de vélo (repli sur [RideProfile.CYCLEWAY] si le nom enregistré est inconnu). */
    val rideProfile: RideProfile
        get() = runCatching { RideProfile.valueOf(profile) }.getOrDefault(RideProfile.CYCLEWAY)

    /** Re-hydrate un [Route] navigable, sans aucun appel réseau. */
    fun toRoute(): Route = Route(
        points = points.map { LatLon(it[0], it[1]) },
        // Altitudes seulement si chaque point en porte une.
        elevations = points.takeIf { p -> p.all { it.size == 3 } }?.map { it[2] },
        instructions = instructions.map { i ->
            Instruction(
                maneuver = runCatching { Maneuver.valueOf(i.maneuver) }.getOrDefault(Maneuver.CONTINUE),
                text = "", streetName = "", pointIndex = i.pointIndex,
                distanceMeters = i.distance, roundaboutExit = i.exit,
            )
        },
        distanceMeters = distanceMeters,
        durationSeconds = durationSeconds,
        ascendMeters = ascendMeters,
        descendMeters = descendMeters,
        surface = Breakdown(emptyMap()),
        wayType = Breakdown(emptyMap()),
        profile = rideProfile,
    )

    /** Re-hydrate la piste pour l'export GPX standard. */
    fun toGpxTrack(): GpxTrack {
        // Going through toRoute keeps elevations only if every point has one.
        val r = toRoute()
        return GpxTrack(name = name, points = r.points, elevations = r.elevations, isSparseRoute = false)
    }

    /** Sérialise en GPX 1.1, avec `<ele>` si l'altitude est présente. */
    fun toGpx(): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        append("""<gpx version="1.1" creator="GarvoLin" xmlns="http://www.topografix.com/GPX/1/1">""").append('\n')
        append("""  <trk><name>${escape(name)}</name><type>cycling</type><trkseg>""").append('\n')
        for (p in points) {
            append("""    <trkpt lat="${p[0]}" lon="${p[1]}">""")
            // Locale.US keeps a dot as decimal separator under a French locale, e.g. 152.37
            // becomes "152.4", not "152,4".
            if (p.size == 3) append("<ele>${String.format(Locale.US, "%.1f", p[2])}</ele>")
            append("</trkpt>").append('\n')
        }
        append("  </trkseg></trk>").append('\n')
        append("</gpx>").append('\n')
    }

    /**
     * "&" is replaced first so entities added by later replacements are not escaped again: "A<B"
     * gives "A&lt;B", not "A&amp;lt;B".
     */
    private fun escape(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        /**
         * Capture un tracé calculé dans une entrée enregistrable.
         * @param name nom saisi par l'utilisateur.
         * @param route tracé calculé à enregistrer.
         */
        fun of(
            name: String,
            route: Route,
            start: Place?,
            destination: Place,
            via: List<Place>,
            isLoop: Boolean,
            now: Long = System.currentTimeMillis(),
        ): SavedRoute {
            // Duration is stored divided by route.timeFactor, so it excludes the bike-type factor;
            // a timeFactor of zero gives Infinity or NaN. Each call draws a fresh UUID, so saving
            // the same route twice creates two entries.
            return SavedRoute(
                id = UUID.randomUUID().toString(),
                name = name,
                createdAt = now,
                profile = route.profile.name,
                start = start?.let { SavedPlace.of(it) },
                destination = SavedPlace.of(destination),
                via = via.map { SavedPlace.of(it) },
                isLoop = isLoop,
                points = route.points.mapIndexed { i, p ->
                    buildList {
                        add(p.lat); add(p.lon)
                        // Elevation is added only where one exists for this index, so a shorter
                        // elevations list leaves mixed 2- and 3-entry points; toRoute then drops
                        // all altitudes while toGpx still writes them per point.
                        route.elevations?.getOrNull(i)?.let { add(it) }
                    }
                },
                instructions = route.instructions.map {
                    // Maneuver is saved by enum name; text and street are not saved and come back
                    // empty.
                    SavedInstruction(it.maneuver.name, it.pointIndex, it.distanceMeters, it.roundaboutExit)
                },
                distanceMeters = route.distanceMeters,
                durationSeconds = route.durationSeconds / route.timeFactor,
                ascendMeters = route.ascendMeters,
                descendMeters = route.descendMeters,
            )
        }
    }
}

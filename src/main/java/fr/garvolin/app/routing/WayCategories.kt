/*
 * Maps OSM tags and GraphHopper values onto a small set of category keys, and turns a key into
 * display text through tr with an English fallback. Surface values from both GraphHopper and OSM
 * tags go through the same private surface() lookup, which checks three string sets. Way type
 * first looks for cycle infrastructure in the tags and otherwise falls back on the road-class
 * mapping. Keys are plain strings, so any value that is not recognised ends up as UNKNOWN instead
 * of failing.
 */
package fr.garvolin.app.routing

import fr.garvolin.app.i18n.tr

/**
 * Classification d'un segment de route en une catégorie affichée à l'utilisateur.
 * Les valeurs sont des clés stables ; seul le rendu passe par [label].
 */
object WayCategories {
    /**
     * These values are both the stored keys and the French text passed to tr, so changing one
     * changes what label matches and what it shows.
     */
    const val PAVED = "Bitume"
    const val COBBLES = "Pavés"
    const val UNPAVED = "Terre / gravier"
    const val SMALL_ROAD = "Petite route"
    const val MAIN_ROAD = "Route principale"
    const val CYCLEWAY = "Piste cyclable"
    const val TRAIL = "Chemin"
    const val UNKNOWN = "Inconnu"

    /** Libellé traduit d'une clé (identité en français). */
    fun label(key: String): String = when (key) {
        PAVED -> tr(PAVED, "Paved")
        COBBLES -> tr(COBBLES, "Cobbles")
        UNPAVED -> tr(UNPAVED, "Dirt / gravel")
        SMALL_ROAD -> tr(SMALL_ROAD, "Minor road")
        MAIN_ROAD -> tr(MAIN_ROAD, "Main road")
        CYCLEWAY -> tr(CYCLEWAY, "Cycle path")
        TRAIL -> tr(TRAIL, "Trail")
        else -> tr(UNKNOWN, "Unknown")
    }

    /**
     * Raw GraphHopper surface strings use the same lookup as surfaceFromTags, so "sett" gives
     * COBBLES in both places.
     */
    fun fromGraphHopperSurface(s: String): String = surface(s)

    /** Type routier GraphHopper (OSM `highway`) → vue familière du cycliste. */
    fun fromGraphHopperRoadClass(s: String): String = when (s) {
        "primary", "secondary", "trunk", "motorway" -> MAIN_ROAD
        "residential", "living_street", "service", "road", "unclassified", "tertiary" -> SMALL_ROAD
        "cycleway" -> CYCLEWAY
        "path", "footway", "bridleway", "track", "pedestrian", "steps" -> TRAIL
        else -> UNKNOWN
    }

    /** Tags OSM d'un tronçon → catégorie de revêtement. */
    fun surfaceFromTags(tags: Map<String, String>): String {
        // An explicit surface tag always wins, even when it is not recognised: surface=wood gives
        // UNKNOWN without looking at highway.
        tags["surface"]?.let { return surface(it) }
        // With no surface tag, highway is used as a guess: track with tracktype=grade1 gives
        // PAVED, and any other track gives UNPAVED.
        return when (tags["highway"]) {
            "track" -> if (tags["tracktype"] == "grade1") PAVED else UNPAVED
            "path", "bridleway" -> UNPAVED
            "primary", "secondary", "tertiary", "trunk", "residential", "unclassified", "living_street", "cycleway" -> PAVED
            else -> UNKNOWN
        }
    }

    /** Type de voie (tags OSM d'un tronçon) → catégorie. */
    fun wayTypeFromTags(tags: Map<String, String>): String {
        val hw = tags["highway"].orEmpty()
        // Cycle infrastructure overrides the road class, and any key starting with "cycleway"
        // counts. A primary road tagged cycleway:right=track gives CYCLEWAY, not MAIN_ROAD.
        val hasCycleInfra = hw == "cycleway" ||
            tags.any { (k, v) -> k.startsWith("cycleway") && v in setOf("track", "lane", "opposite_lane", "opposite_track", "separate") } ||
            (hw in setOf("path", "footway") && tags["bicycle"] == "designated")
        if (hasCycleInfra) return CYCLEWAY
        // A missing highway tag becomes "" through orEmpty and maps to UNKNOWN. For example,
        // "tertiary" gives SMALL_ROAD.
        return fromGraphHopperRoadClass(hw)
    }

    private val PAVED_SURFACES = setOf("asphalt", "concrete", "paved", "paving_stones",
        "concrete:plates", "concrete:lanes", "chipseal")
    private val COBBLE_SURFACES = setOf("cobblestone", "sett", "unhewn_cobblestone")
    private val UNPAVED_SURFACES = setOf("unpaved", "compacted", "fine_gravel", "gravel",
        "ground", "dirt", "grass", "sand", "earth", "mud", "pebblestone", "rock")

    /**
     * The three sets share no value, so the order of the branches does not change the result.
     */
    private fun surface(s: String) = when (s) {
        in PAVED_SURFACES -> PAVED
        in COBBLE_SURFACES -> COBBLES
        in UNPAVED_SURFACES -> UNPAVED
        else -> UNKNOWN
    }
}

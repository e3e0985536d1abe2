/*
 * Translates a ride profile and the user's route preferences into the GraphHopper base profile
 * name and the custom_model priority list that GraphHopperEngine sends. priorityRules gives each
 * profile its own ordered if / else_if / else rules. buildCustomModel appends one penalty rule per
 * chosen preference after them, and the private toJson turns the list into the JSON array in the
 * same order.
 */
package fr.garvolin.app.routing

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Calibration des profils + préférences de routage vers `custom_model.priority`
 * GraphHopper.
 */

val RideProfile.graphHopperBase: String
    get() = when (this) {
        RideProfile.ROAD -> "racingbike"
        // GRAVEL and CYCLEWAY share this base profile and differ only through their priority
        // rules.
        RideProfile.GRAVEL, RideProfile.CYCLEWAY -> "bike"
        RideProfile.MTB -> "mtb"
    }

/**
 * Calibration multiplicative des segments routiers (0 = exclu, 1 = neutre),
 * dépendante du profil.
 */
fun RideProfile.priorityRules(): List<Rule> = when (this) {
    // Route
    RideProfile.ROAD -> listOf(
        Rule.If("road_class == MOTORWAY || road_class == TRUNK", 0.0),
        Rule.If(
            "surface == UNPAVED || surface == GRAVEL || surface == DIRT || " +
                "surface == GROUND || surface == GRASS || surface == SAND || " +
                "surface == COMPACTED || surface == FINE_GRAVEL",
            0.1,
        ),
        Rule.If("road_class == TRACK || road_class == PATH || road_class == BRIDLEWAY", 0.2),
        Rule.If("road_class == PRIMARY", 0.5),
    )
    // Gravel
    RideProfile.GRAVEL -> listOf(
        Rule.If(
            "road_class == MOTORWAY || road_class == TRUNK || road_class == PRIMARY",
            0.1,
        ),
        Rule.If("road_class == SECONDARY", 0.4),
        Rule.If(
            "surface == GRAVEL || surface == FINE_GRAVEL || surface == COMPACTED || " +
                "surface == DIRT || surface == GROUND || surface == UNPAVED",
            1.0,
        ),
        Rule.ElseIf("road_class == TRACK || road_class == CYCLEWAY", 0.9),
        Rule.Else(0.6),
        Rule.If("surface == SAND || surface == GRASS", 0.4),
    )
    // Voie verte / loisir
    RideProfile.CYCLEWAY -> listOf(
        Rule.If("road_class == MOTORWAY || road_class == TRUNK", 0.0),
        Rule.If("road_class == CYCLEWAY", 1.0),
        Rule.ElseIf("bike_network != MISSING", 0.85),
        Rule.ElseIf("road_class == RESIDENTIAL || road_class == LIVING_STREET || road_class == SERVICE", 0.6),
        Rule.Else(0.35),
    )
    // VTT — sentiers prioritaires, routes évitées
    RideProfile.MTB -> listOf(
        Rule.If("road_class == MOTORWAY || road_class == TRUNK || road_class == PRIMARY", 0.05),
        Rule.If("road_class == PATH || road_class == TRACK || road_class == BRIDLEWAY", 1.0),
        Rule.ElseIf("surface == ASPHALT || surface == CONCRETE || surface == PAVED", 0.4),
        Rule.Else(0.7),
    )
}

/**
 * Règles du profil suivies des règles de pénalité issues des préférences
 * utilisateur, empilées en fin de priorité.
 */
fun buildCustomModel(profile: RideProfile, prefs: RoutePreferences): JsonObject = buildJsonObject {
    // Copied into a new mutable list so that preference rules can be appended without touching the
    // profile's list.
    val rules = profile.priorityRules().toMutableList()

    if (prefs.contains(RoutePreference.AVOID_MAIN_ROADS)) {
        // Each preference rule starts its own if block, so its factor multiplies what the profile
        // rules gave: a PRIMARY road under ROAD gets 0.5 × 0.15 = 0.075.
        rules.add(Rule.If("road_class == PRIMARY || road_class == SECONDARY || road_class == TRUNK", 0.15))
    }
    if (prefs.contains(RoutePreference.AVOID_UNPAVED)) {
        rules.add(
            Rule.If(
                "surface == UNPAVED || surface == GRAVEL || surface == DIRT || " +
                    "surface == GROUND || surface == GRASS || surface == SAND",
                0.15,
            ),
        )
    }
    // A factor of 0.0 excludes steps entirely.
    if (prefs.contains(RoutePreference.AVOID_STEPS)) {
        rules.add(Rule.If("road_class == STEPS", 0.0))
    }

    // Only the priority section is sent in the custom model.
    put("priority", rules.toJson())
}

private fun List<Rule>.toJson() = buildJsonArray {
    this@toJson.forEach { r ->
        add(
            buildJsonObject {
                // Order matters because an else_if or else entry belongs to the if that precedes
                // it in the list, so rules are serialized in sequence.
                when (r) {
                    is Rule.If -> put("if", r.condition)
                    is Rule.ElseIf -> put("else_if", r.condition)
                    is Rule.Else -> put("else", "")
                }
                // The factor is written as a string, e.g. 0.15 becomes "0.15".
                put("multiply_by", r.factor.toString())
            },
        )
    }
}

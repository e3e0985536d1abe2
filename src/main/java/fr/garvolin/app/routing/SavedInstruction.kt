package fr.garvolin.app.routing

import kotlinx.serialization.Serializable

/** A route instruction in serializable form: maneuver, point index, distance and optional exit. */
@Serializable
data class SavedInstruction(
    val maneuver: String,
    val pointIndex: Int,
    val distance: Double,
    val exit: Int? = null,
)

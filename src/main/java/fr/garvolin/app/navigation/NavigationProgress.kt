package fr.garvolin.app.navigation

import fr.garvolin.app.routing.Instruction
import fr.garvolin.app.routing.LatLon

/** État de progression le long de l'itinéraire, dérivé de la position courante. */
data class NavigationProgress(
    val snapped: LatLon,
    val distanceFromRouteMeters: Double,
    val distanceAlongMeters: Double,
    val remainingMeters: Double,
    val remainingSeconds: Double,
    val nextInstruction: Instruction?,
    val distanceToNextMeters: Double,
    /** Instruction située juste après [nextInstruction]. */
    val thenInstruction: Instruction?,
    val offRoute: Boolean,
    val arrived: Boolean,
    /** Index du segment de l'itinéraire courant. */
    val segmentIndex: Int = 0,
    /** Prochaine montée à venir sur l'itinéraire. */
    val nextClimb: Climb? = null,
    val distanceToClimbMeters: Double = 0.0,
)

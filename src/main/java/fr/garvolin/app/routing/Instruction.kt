package fr.garvolin.app.routing

/**
 * Une instruction de guidage. Toutes les instructions ne sont pas des virages : [maneuver]
 * dit de quoi il s'agit.
 */
data class Instruction(
    val maneuver: Maneuver,
    /** Ce qu'on dit ou affiche. */
    val text: String,
    /** Rue suivie après la manœuvre. */
    val streetName: String,
    /** Indice du point du tracé où se trouve la manœuvre. */
    val pointIndex: Int,
    val distanceMeters: Double,
    /** Rond-point : numéro de la sortie à emprunter. */
    val roundaboutExit: Int? = null,
)

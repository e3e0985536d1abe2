package fr.garvolin.app.routing

/**
 * Paramètres d'une boucle.
 *
 * @param radiusMeters  Rayon de la boucle, en mètres.
 * @param directionDeg  Cap de la boucle, en degrés.
 */
data class LoopSpec(
    val radiusMeters: Int,
    val directionDeg: Int,
)

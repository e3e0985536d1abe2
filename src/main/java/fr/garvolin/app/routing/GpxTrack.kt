package fr.garvolin.app.routing

/**
 * Une trace externe importée depuis un GPX.
 */
data class GpxTrack(
    val name: String,
    val points: List<LatLon>,
    /** Altitude par point, même taille que [points]. `null` si le GPX n'en a pas pour chaque point. */
    val elevations: List<Double>?,
    /** Points très espacés en moyenne (plus de 300 m) : tracé d'itinéraire peu précis. */
    val isSparseRoute: Boolean,
) {
    /** Même tracé dans l'autre sens (altitudes comprises). */
    fun reversed(): GpxTrack = copy(
        points = points.reversed(),
        elevations = elevations?.reversed(),
    )
}

package fr.garvolin.app.trip

/**
 * One cycling stage: the slice of the route between [fromIndex] and
 * [toIndex], with its distance, ascent and descent.
 */
data class Stage(
    val number: Int,
    val fromIndex: Int,
    val toIndex: Int,
    val distanceMeters: Double,
    val ascendMeters: Double,
    val descendMeters: Double,
)

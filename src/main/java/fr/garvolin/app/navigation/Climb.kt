package fr.garvolin.app.navigation

/**
 * A stretch of notable incline along the route — inputs to the hill profile bar
 * and the climb warning. Measured as start/end distance-along-route.
 */
data class Climb(
    val startAlong: Double,   // meters along the whole route
    val endAlong: Double,     // meters along the whole route
    val gradePercent: Double  // signed average % (negative = descent)
) {
    /**
     * At least minLength for ClimbDetector output, since trimming never goes below it.
     */
    val length: Double get() = endAlong - startAlong
    val isDescent: Boolean get() = gradePercent < 0
}

package fr.garvolin.app.routing

data class Route(
    val points: List<LatLon>,
    /** Elevation samples of [points] (metres), or `null` when none are available. */
    val elevations: List<Double>?,
    val instructions: List<Instruction>,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val ascendMeters: Double,
    val descendMeters: Double,
    val surface: Breakdown,
    val wayType: Breakdown,
    val profile: RideProfile,
    /**
     * True when the preferences the user requested were applied to this route.
     */
    val preferencesApplied: Boolean = true,
    /** Coefficient already applied to [durationSeconds] (see [withTimeFactor]). */
    val timeFactor: Double = 1.0,
    /**
     * True when this route was computed offline.
     */
    val computedOffline: Boolean = false,
) {
    /** Copy with the duration scaled by [factor].  Applied to the base duration,
     *  so re-applying a factor never compounds. */
    fun withTimeFactor(factor: Double): Route {
        // Recovers the unscaled duration: 1200 s at factor 1.2 gives 1000 s, so factor 1.5 yields
        // 1500 s. Needs a nonzero timeFactor.
        val base = durationSeconds / timeFactor
        // Every field is passed explicitly, so a new field left out here reverts to its default.
        return Route(
            points, elevations, instructions, distanceMeters, base * factor,
            ascendMeters, descendMeters, surface, wayType, profile, preferencesApplied,
            timeFactor = factor, computedOffline = computedOffline,
        )
    }
}

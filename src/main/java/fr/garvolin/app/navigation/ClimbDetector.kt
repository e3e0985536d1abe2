package fr.garvolin.app.navigation

import fr.garvolin.app.i18n.tr

/**
 * Finds the notable climbs along a route from its elevation profile, for the
 * hill profile bar and climb warnings.
 *
 * Two phases. First the profile is RESAMPLED onto a uniform STEP_M grid from the
 * vertices (linear interpolation), so the result doesn't depend on vertex
 * density. Then a greedy segmentation runs on the grid profile: grow to the
 * farthest end at which the net average grade clears [minGrade] and the climb
 * is at least [minLength]; shrink by trimming ends whose own local grade is
 * below half the threshold. Descents run the same algorithm on the negated
 * profile with their own — stricter — threshold.
 *
 * Returns emptyList() when elevations are missing, don't match the vertex
 * count, or the route is shorter than minLength.
 */
object ClimbDetector {

    /** Resampling grid step in meters. */
    private const val STEP_M = 50.0

    fun detect(
        cumulative: DoubleArray,
        elevations: List<Double>?,
        minClimbGrade: Double = 6.0,
        minDescentGrade: Double = 8.0,
        minLength: Double = 200.0
    ): List<Climb> {
        // The size check also keeps elevations[seg + 1] in range during resampling.
        if (elevations == null || elevations.size != cumulative.size) return emptyList()
        if (cumulative.last() < minLength) return emptyList()
        val grid = resample(cumulative, elevations)

        // Both scans read the same unnegated grid; sorting interleaves climbs and descents in
        // route order.
        return (scan(grid, +1, minClimbGrade, minLength) +
                scan(grid, -1, minDescentGrade, minLength)).sortedBy { it.startAlong }
    }

    /**
     * Linear interpolation of the vertex profile onto a uniform STEP_M grid,
     * from 0 up to the route end.
     */
    private fun resample(cumulative: DoubleArray, elevations: List<Double>): DoubleArray {
        // Example: a 1234 m route gives 25 samples at 0..1200 m; the last 34 m are not sampled.
        val n = (cumulative.last() / STEP_M).toInt() + 1
        val out = DoubleArray(n)
        // Index of the vertex segment containing the current sample.
        var seg = 0
        for (k in 0 until n) {
            val x = k * STEP_M
            // seg only moves forward because x grows, and stops at size - 2 so seg + 1 stays
            // valid; past the last vertex t clamps to 1.
            while (seg < cumulative.size - 2 && cumulative[seg + 1] < x) seg++
            val span = cumulative[seg + 1] - cumulative[seg]
            // Duplicate vertices give a zero span; t = 0 avoids dividing by it.
            val t = if (span <= 0.0) 0.0
                    else ((x - cumulative[seg]) / span).coerceIn(0.0, 1.0)
            out[k] = elevations[seg] + (elevations[seg + 1] - elevations[seg]) * t
        }
        return out
    }

    /**
     * Peak segmentation on a grid profile: for profile e and sign, find maximal
     * runs ≥ minLength whose net sign-corrected average grade ≥ minGrade,
     * trimming ends while their local grade is below minGrade/2.
     */
    private fun scan(
        e: DoubleArray, sign: Int, minGrade: Double, minLength: Double
    ): List<Climb> {
        val out = mutableListOf<Climb>()
        var i = 0
        while (i < e.size - 1) {
            // Farthest j at which the span i..j is long enough AND averages
            // above threshold.
            var j = -1
            for (k in (i + 1) until e.size) {
                val len = (k - i) * STEP_M
                val grade = sign * (e[k] - e[i]) / len * 100
                // Example with the defaults: a 12 m rise over 4 steps (200 m) is exactly 6 % and
                // qualifies.
                if (grade >= minGrade && len >= minLength) j = k
            }

            if (j > 0) {
                // Trim the flanks to the real dome.
                var s = i
                var en = j
                // Each trim loop removes a step only while the remainder stays at least minLength.
                while ((en - s - 1) * STEP_M >= minLength &&
                       stepGrade(sign, e, s) < minGrade / 2) s++
                while ((en - s - 1) * STEP_M >= minLength &&
                       stepGrade(sign, e, en - 1) < minGrade / 2) en--

                val len = (en - s) * STEP_M
                // Grade uses e without sign, so descents found with sign -1 come out negative.
                out += Climb(s * STEP_M, en * STEP_M, (e[en] - e[s]) / len * 100)
                // Resuming at the untrimmed end keeps runs of one sign from overlapping.
                i = j
            } else {
                i++
            }
        }
        return out
    }

    private fun stepGrade(sign: Int, e: DoubleArray, k: Int): Double =
        sign * (e[k + 1] - e[k]) / STEP_M * 100

    /**
     * Spoken/displayed summary of a climb — "montée de 7 % sur 800 mètres".
     * [imperial] speaks the length in miles/feet instead of metres.
     */
    fun describe(c: Climb, imperial: Boolean = false): String {
        // toInt truncates: 7.9 % is spoken as 7 %.
        val g = kotlin.math.abs(c.gradePercent).toInt()
        val d = AnnouncementPlanner.spokenDistance(c.length, imperial)
        return if (c.isDescent) tr("forte descente de $g % sur $d", "steep descent of $g percent over $d")
        else tr("montée de $g % sur $d", "climb of $g percent over $d")
    }
}

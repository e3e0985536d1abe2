package fr.garvolin.app.ui.map

import androidx.compose.ui.graphics.Color
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.Route
import kotlin.math.abs
import kotlin.math.roundToInt

data class ElevationProfile(
  /** Cumulative distance in metres along the route, one entry per sample. */
  val distances: DoubleArray,
  /** Elevation in metres, one entry per sample. */
  val elevations: DoubleArray,
  /** Grade in percent for each segment between consecutive samples. */
  val grades: DoubleArray,
  val minEle: Double,
  val maxEle: Double,
  /** Steepest absolute grade of the whole route, in percent. */
  val maxGrade: Double,
) {
    companion object {

        /** Builds an elevation profile resampled at fixed steps, with smoothed grades. */
        fun of(
            route: Route,
            samples: Int = 150,
        ): ElevationProfile? {
            // Returns null for routes without elevations, with fewer than two points, or with zero
            // total length.
            val elevations = route.elevations ?: return null
            if (route.points.size < 2) return null

            val cum = GeoMath.cumulativeDistances(route.points)
            val total = cum.last()
            if (total <= 0.0) return null

            // Caps samples at four per route point and keeps at least 2, so n - 1 is never zero.
            // For example, 10 points give n = 40.
            val n = samples.coerceAtMost(route.points.size * 4).coerceAtLeast(2)
            val dist = DoubleArray(n) { it * total / (n - 1) }

            // Resample by linear interpolation.
            val resampled = DoubleArray(n)
            var seg = 0
            for (i in 0 until n) {
                // dist only grows, so seg only moves forward. It stops at cum.size - 2, which
                // keeps seg + 1 in range.
                while (seg < cum.size - 2 && cum[seg + 1] < dist[i]) seg++
                val span = cum[seg + 1] - cum[seg]
                // A zero-length segment, such as a duplicate point, takes the start elevation.
                val t = if (span <= 0) 0.0 else ((dist[i] - cum[seg]) / span).coerceIn(0.0, 1.0)
                resampled[i] = elevations[seg] + (elevations[seg + 1] - elevations[seg]) * t
            }

            val step = total / (n - 1)
            // ~100 m window to smooth out noise and short dips.
            val window = (100.0 / step).roundToInt().coerceAtLeast(1)
            val grades = DoubleArray(n - 1) { i ->
                val a = (i - window / 2).coerceAtLeast(0)
                val b = (i + 1 + window / 2).coerceAtMost(n - 1)
                (resampled[b] - resampled[a]) / (dist[b] - dist[a]) * 100.0
            }

            return ElevationProfile(
                distances = dist,
                elevations = resampled,
                grades = grades,
                minEle = resampled.min(),
                maxEle = resampled.max(),
                maxGrade = grades.maxOfOrNull { abs(it) } ?: 0.0,
            )
        }

        /** Palette for the slope. */
        fun gradeColor(grade: Double): Color =
            when {
                // Checked from the top down. Descents gentler than -6 % fall through to green.
                grade >= 9.0 -> Color(0xFFC62828) // steep climb
                grade >= 6.0 -> Color(0xFFEF6C00) // climb
                grade >= 3.0 -> Color(0xFFF9A825) // moderate climb
                grade <= -6.0 -> Color(0xFF1565C0) // steep descent
                else -> Color(0xFF2E7D32) // gentle terrain / descent
            }
    }
}

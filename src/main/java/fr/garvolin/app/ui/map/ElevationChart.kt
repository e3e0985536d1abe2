/*
 * Draws a route's elevation profile as a compact Compose chart: a summary line, a canvas with
 * gradient-coloured fill under the elevation line, an optional position cursor, start and end
 * distance labels, and a gradient colour legend. Data comes from ElevationProfile.of(route), and
 * each point's distance maps linearly onto the width and its elevation onto the height. The fill,
 * the legend swatches and the cursor share one coordinate scale and one colour function, so they
 * stay consistent.
 */
package fr.garvolin.app.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.Route
import fr.garvolin.app.ui.formatDistance
import kotlin.math.roundToInt

/** Pure-Canvas elevation + gradient profile with a labelled gradient legend. */
@Composable
fun ElevationChart(
    route: Route,
    modifier: Modifier = Modifier,
    /** Live position along the route (meters from start), drawn as a cursor. */
    positionMeters: Double? = null,
) {
    // The profile is recomputed only when the route changes, and the whole chart renders nothing
    // when no profile can be built.
    val profile = remember(route) { ElevationProfile.of(route) } ?: return
    val axisColor = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // tr receives the French text first and the English text second; all values are
            // rounded to whole metres or percent.
            Text(
                tr(
                    "⛰ ${profile.minEle.roundToInt()}–${profile.maxEle.roundToInt()} m · " +
                        "↗ ${route.ascendMeters.roundToInt()} m · pente max ${profile.maxGrade.roundToInt()} %",
                    "⛰ ${profile.minEle.roundToInt()}–${profile.maxEle.roundToInt()} m · " +
                        "↗ ${route.ascendMeters.roundToInt()} m · max gradient ${profile.maxGrade.roundToInt()}%",
                ),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Canvas(modifier = Modifier.fillMaxWidth().height(70.dp).padding(top = 4.dp)) {
            val total = profile.distances.last()
            // Vertical span of at least 30 m, centred on the profile's elevation range.
            val range = (profile.maxEle - profile.minEle).coerceAtLeast(30.0)
            // Pads the span evenly above and below the data, e.g. min 100 and max 110 give range
            // 30 and base 90, so the data occupies 90–120 with 10 m of margin on each side.
            val base = profile.minEle - (range - (profile.maxEle - profile.minEle)) / 2
            fun x(d: Double) = (d / total * size.width).toFloat()
            // Canvas y grows downward, so elevation base lands on the bottom edge and base + range
            // lands on the top edge.
            fun y(e: Double) = (size.height - (e - base) / range * size.height).toFloat()
            // Filled segments colored by gradient.
            for (i in 0 until profile.distances.size - 1) {
                // Each segment becomes a trapezoid from the baseline up to its two elevation
                // points, coloured by grades[i]; grades must have at least distances.size - 1
                // entries.
                val path = Path().apply {
                    moveTo(x(profile.distances[i]), size.height)
                    lineTo(x(profile.distances[i]), y(profile.elevations[i]))
                    lineTo(x(profile.distances[i + 1]), y(profile.elevations[i + 1]))
                    lineTo(x(profile.distances[i + 1]), size.height)
                    close()
                }
                drawPath(path, ElevationProfile.gradeColor(profile.grades[i]).copy(alpha = 0.85f))
            }
            // Profile line.
            val line = Path()
            // Drawn after the fills so the outline stays visible on top of them.
            profile.distances.forEachIndexed { i, d ->
                if (i == 0) line.moveTo(x(d), y(profile.elevations[i])) else line.lineTo(x(d), y(profile.elevations[i]))
            }
            drawPath(line, axisColor, style = Stroke(width = 2f))
            // Position cursor.
            positionMeters?.let { p ->
                val px = x(p.coerceIn(0.0, total))
                // The position is clamped to 0..total, so an off-route value pins the cursor to
                // the nearest edge.
                drawLine(Color(0xFF2A6FDB), Offset(px, 0f), Offset(px, size.height), strokeWidth = 4f)
            }
        }
        Row(verticalAlignment = Alignment.Top) {
            Text("0", style = MaterialTheme.typography.labelSmall)
            // The weighted spacer pushes the total-distance label to the right edge, under the
            // chart's end.
            Spacer(Modifier.weight(1f))
            Text(formatDistance(profile.distances.last()), style = MaterialTheme.typography.labelSmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each band uses one sample grade inside it, such as 4.0 for 3–6 %, and goes through
            // the same gradeColor as the chart, so swatches match the fill.
            listOf("< 3 %" to 0.0, "3–6 %" to 4.0, "6–9 %" to 7.0, "≥ 9 %" to 10.0, tr("descente", "descent") to -8.0)
                .forEach { (label, g) ->
                    Canvas(modifier = Modifier.width(10.dp).height(10.dp)) { drawRect(ElevationProfile.gradeColor(g)) }
                    Text(" $label  ", style = MaterialTheme.typography.labelSmall)
                }
        }
    }
}

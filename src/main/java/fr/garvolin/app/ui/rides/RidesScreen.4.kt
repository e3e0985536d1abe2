package fr.garvolin.app.ui.rides

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.rides.RideRecords
import fr.garvolin.app.rides.RideSummary
import fr.garvolin.app.settings.SettingsRepository
import java.time.LocalDate
import kotlin.math.roundToInt

@Composable
private fun YearAndGoals(rides: List<RideSummary>, settings: SettingsRepository) {
    val s by settings.settings.collectAsStateWithLifecycle()
    val today = LocalDate.now()
    // Year totals and records are cached per rides list, while monthKm and streak below are
    // recomputed on every recomposition.
    val year = remember(rides) { RideRecords.year(rides, today.year) }
    val records = remember(rides) { RideRecords.records(rides) }
    val monthKm = RideRecords.monthKm(rides, today)
    val streak = RideRecords.weekStreak(rides, today)
    var editGoal by remember { mutableStateOf(false) }

    if (editGoal) {
        // A goal of 0 means none is set, so the field opens empty. The state sits inside the if,
        // so it is discarded on close and re-read from settings on each opening.
        var value by remember { mutableStateOf(s.monthlyGoalKm.takeIf { it > 0 }?.toString() ?: "") }
        AlertDialog(
            onDismissRequest = { editGoal = false },
            title = { Text(tr("Objectif mensuel", "Monthly goal")) },
            text = {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it.filter(Char::isDigit).take(5) },
                    label = { Text(tr("Objectif (km / mois)", "Goal (km / month)")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    settings.update { it.copy(monthlyGoalKm = value.toIntOrNull() ?: 0) }
                    editGoal = false
                }) { Text(tr("Enregistrer", "Save")) }
            },
            dismissButton = { TextButton(onClick = { editGoal = false }) { Text(tr("Annuler", "Cancel")) } },
        )
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text(
                    tr("Bilan ${year.year}", "${year.year} summary"),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    tr(
                        "${(year.totals.distanceMeters / 1000).roundToInt()} km · ${year.totals.count} sorties",
                        "${(year.totals.distanceMeters / 1000).roundToInt()} km · ${year.totals.count} rides",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Barres des 12 mois (le mois courant en couleur).
            val max = year.kmByMonth.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
            val primary = MaterialTheme.colorScheme.primary
            val muted = primary.copy(alpha = 0.35f)
            // Bars scale to the busiest month, floored at 1 km so an all-zero year draws flat bars
            // without dividing by zero. For example, with a 250 km peak, a 125 km month fills half
            // the height.
            Canvas(Modifier.fillMaxWidth().height(64.dp).padding(top = 8.dp)) {
                // Each of the 12 slots holds a bar 70% wide, centred with 15% margins. Index 0 is
                // January, matching monthValue - 1.
                val barW = size.width / 12f
                year.kmByMonth.forEachIndexed { i, km ->
                    val h = (km / max * size.height).toFloat()
                    drawRect(
                        color = if (i + 1 == today.monthValue) primary else muted,
                        topLeft = Offset(i * barW + barW * 0.15f, size.height - h),
                        size = Size(barW * 0.7f, h),
                    )
                }
            }
            // These labels line up with the bars only through letter spacing, not measurement.
            Text(
                "J  F  M  A  M  J  J  A  S  O  N  D",
                style = MaterialTheme.typography.labelSmall,
                letterSpacing = 3.sp,
            )

            // Objectif mensuel.
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The ratio is computed only in this branch, so it never divides by a zero
                    // goal.
                    if (s.monthlyGoalKm > 0) {
                        Text(
                            tr(
                                "Objectif du mois : ${monthKm.roundToInt()} / ${s.monthlyGoalKm} km",
                                "This month's goal: ${monthKm.roundToInt()} / ${s.monthlyGoalKm} km",
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Capped at full, so 150 km against a 100 km goal shows 100%.
                        LinearProgressIndicator(
                            progress = { (monthKm / s.monthlyGoalKm).toFloat().coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        )
                    } else {
                        Text(
                            tr("Ce mois-ci : ${monthKm.roundToInt()} km",
                                "This month: ${monthKm.roundToInt()} km"),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                TextButton(onClick = { editGoal = true }) {
                    Text(if (s.monthlyGoalKm > 0) tr("Modifier", "Edit") else tr("Fixer un objectif", "Set a goal"))
                }
            }

            // No line appears without a streak, and the plural suffix is added only above one
            // week.
            if (streak > 0) {
                Text(
                    tr(
                        "🔥 $streak semaine${if (streak > 1) "s" else ""} d'affilée avec au moins une sortie",
                        "🔥 $streak week${if (streak > 1) "s" else ""} in a row with at least one ride",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The records header is hidden when there are no records.
            if (records.isNotEmpty()) {
                Text(
                    tr("🏆 Records", "🏆 Records"),
                    modifier = Modifier.padding(top = 10.dp),
                    fontWeight = FontWeight.SemiBold,
                )
                records.forEach { r ->
                    Row {
                        Text(r.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        Text(r.value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

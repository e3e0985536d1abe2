/*
 * Shows a dialog where the rider picks the battery charge at departure and checks whether it
 * covers the route. The slider value lives in local state and is snapped to 5 % steps. On each
 * recomposition, the snapped level, the route and the rider profile go into EBikeEnergy to get the
 * arrival charge and the estimated range, plus a round-trip arrival for non-loop routes. Verdict
 * turns each arrival charge into a coloured label, and only the confirm button passes the snapped
 * level back.
 */
package fr.garvolin.app.ui.map

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.EBikeEnergy
import fr.garvolin.app.routing.RiderProfile
import fr.garvolin.app.routing.Route
import kotlin.math.roundToInt

@Composable
fun BatteryDialog(
    route: Route,
    rider: RiderProfile,
    lastLevel: Int,
    isLoop: Boolean,
    onStart: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // This is the raw slider value, and pct below is derived from it: 37.4 / 5 = 7.48 rounds to 7,
    // times 5 gives 35. A lastLevel outside 5..100 is only snapped, not clamped, so 0 yields pct 0
    // until the slider moves.
    var level by remember { mutableFloatStateOf(lastLevel.toFloat()) }
    // Snap the slider level to steps of 5 %
    val pct = (level / 5).roundToInt() * 5

    // The energy need depends only on the route and the rider mass, so only the results below
    // change as pct moves.
    val needWh = EBikeEnergy.neededWh(route.distanceMeters, route.ascendMeters, rider.totalMassKg)
    // A negative result means the need exceeds the charge available at pct. The text below and
    // Verdict both branch on its sign.
    val arrival = EBikeEnergy.arrivalPercent(pct, rider.batteryWh, needWh)
    val range = EBikeEnergy.rangeKm(pct, rider.batteryWh, route.distanceMeters, route.ascendMeters, rider.totalMassKg)
    // Loop routes end at their start, so the round-trip row is hidden by leaving this null.
    // Otherwise the same arrival calculation runs with the round-trip energy.
    val roundTripArrival = if (isLoop) null
    else EBikeEnergy.arrivalPercent(pct, rider.batteryWh, EBikeEnergy.roundTripWh(route, rider.totalMassKg))
    // Kilometres are used for display only and are formatted with one decimal in the route row.
    val km = route.distanceMeters / 1000

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onStart(pct) }) { Text("Démarrer") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = { Text("Niveau de batterie au départ") },
        text = {
            Column {
                Text(
                    tr(
                        "Batterie ${rider.batteryWh} Wh (modifiable dans Réglages)",
                        "${rider.batteryWh} Wh battery (change in Settings)",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    Text(tr("Niveau au départ", "Level at departure"), Modifier.weight(1f))
                    Text("$pct %", fontWeight = FontWeight.Bold)
                }
                Slider(
                    value = level,
                    onValueChange = { level = it },
                    valueRange = 5f..100f,
                )
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row {
                            Text(tr("Autonomie estimée", "Estimated range"), Modifier.weight(1f))
                            Text("≈ ${range.roundToInt()} km", fontWeight = FontWeight.Bold)
                        }
                        Row(Modifier.padding(top = 4.dp)) {
                            Text(
                                tr("Ce trajet (${"%.1f".format(km)} km)", "This route (${"%.1f".format(km)} km)"),
                                Modifier.weight(1f),
                            )
                            Verdict(arrival)
                        }
                        if (roundTripArrival != null) {
                            Row(Modifier.padding(top = 4.dp)) {
                                Text(tr("Aller-retour", "Round trip"), Modifier.weight(1f))
                                Verdict(roundTripArrival)
                            }
                        }
                        // Only the one-way arrival drives this message, so a shortfall on the
                        // round trip alone appears only in its Verdict.
                        Text(
                            if (arrival >= 0) tr(
                                "Arrivée avec ≈ $arrival % (estimation, mode Tour)",
                                "Arrive with ≈ $arrival% (estimate, Tour mode)",
                            )
                            else tr(
                                "Prévoyez de recharger ou un mode d'assistance plus faible",
                                "Plan a recharge or a lower assistance mode",
                            ),
                            Modifier.padding(top = 6.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/**
 * A charge of 15 or more shows OK in green, 0 to 14 shows Tight in orange, and anything negative
 * shows Not enough in red. For example, 14 gives Tight and -1 gives Not enough.
 */
@Composable
private fun Verdict(arrivalPct: Int) {
    when {
        arrivalPct >= 15 -> Text(tr("✅ OK", "✅ OK"), color = Color(0xFF2E9D63), fontWeight = FontWeight.Bold)
        arrivalPct >= 0 -> Text(tr("⚠️ Juste", "⚠️ Tight"), color = Color(0xFFE08A00), fontWeight = FontWeight.Bold)
        else -> Text(tr("❌ Insuffisant", "❌ Not enough"), color = Color(0xFFD64545), fontWeight = FontWeight.Bold)
    }
}

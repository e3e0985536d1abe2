package fr.garvolin.app.ui.rides

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.rides.RideImpact
import fr.garvolin.app.rides.RideSummary
import fr.garvolin.app.routing.BikeType
import fr.garvolin.app.settings.SettingsRepository

@Composable
private fun ImpactCard(monthRides: List<RideSummary>, settings: SettingsRepository) {
    val s by settings.settings.collectAsStateWithLifecycle()
    val rider = s.rider
    // Keyed on the month's rides and the rider, so the totals are recomputed only when one of them
    // changes, not on every recomposition.
    val impact = remember(monthRides, rider) {
        RideImpact.total(monthRides, rider.totalMassKg, rider.bikeType == BikeType.EBIKE)
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                tr("🌱 Bilan du mois", "🌱 This month's impact"),
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Equal weights give the three tiles the same width.
                Tile("🌱", kg(impact.co2Kg), tr("CO₂ évité", "CO₂ saved"), Modifier.weight(1f))
                Tile("🔥", impact.kcal.toString(), tr("kcal", "kcal"), Modifier.weight(1f))
                // Formatting uses I18n.locale, so 2.46 litres shows as "2,5 L" under a French
                // locale and "2.5 L" under an English one.
                Tile(
                    "⛽",
                    String.format(I18n.locale, "%.1f L", impact.fuelLiters),
                    tr("carburant", "fuel"),
                    Modifier.weight(1f),
                )
            }
            // Below half a tree the line is hidden, so small months never show a figure like "0.2
            // tree(s)".
            if (impact.treeYears >= 0.5) {
                Text(
                    tr(
                        "≈ ce qu'absorbent ${String.format(I18n.locale, "%.1f", impact.treeYears)} arbre(s) en un an",
                        "≈ what ${String.format(I18n.locale, "%.1f", impact.treeYears)} tree(s) absorb in a year",
                    ),
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The 0.2 kg/km figure is literal text, so changing a CO₂ factor elsewhere does not
            // update it.
            Text(
                tr(
                    "Par rapport à une voiture thermique moyenne (0,2 kg de CO₂/km).",
                    "Compared with an average petrol car (0.2 kg CO₂/km).",
                ),
                modifier = Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

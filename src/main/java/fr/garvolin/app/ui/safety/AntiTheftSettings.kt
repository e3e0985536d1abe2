/*
 * Renders the anti-theft settings section: chips for sensitivity and arming delay, and a switch
 * for SMS alerts. Each control reads the current values from state.value and writes changes
 * through settings.update, which receives a copy of AppSettings with one field replaced.
 * Sensitivity is stored as the enum entry's name string, and the delay as a whole number of
 * seconds.
 */
package fr.garvolin.app.ui.safety

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.garvolin.app.antitheft.TheftSensitivity
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.settings.AppSettings
import fr.garvolin.app.settings.SettingsRepository

/** Réglages de l'antivol : sensibilité, délai avant armement et alerte SMS. */
@Composable
fun ColumnScope.AntiTheftSettings(settings: SettingsRepository, state: State<AppSettings>) {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("Sensibilité", "Sensitivity"), fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per enum entry, in declaration order; a chip is selected when the stored
            // string equals its name, so a stored value matching no name leaves every chip
            // unselected.
            TheftSensitivity.entries.forEach { t ->
                FilterChip(
                    selected = state.value.antiTheftSensitivity == t.name,
                    onClick = { settings.update { it.copy(antiTheftSensitivity = t.name) } },
                    label = { TheftSensitivityChipLabel(t) },
                )
            }
        }
        Text(tr("Délai avant armement", "Delay before arming"), fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only these three delays are offered; a stored delay such as 45 shows no chip
            // selected until one is tapped.
            listOf(10, 30, 60).forEach { d ->
                FilterChip(
                    selected = state.value.antiTheftDelayS == d,
                    onClick = { settings.update { it.copy(antiTheftDelayS = d) } },
                    label = { DelayChipLabel(d) },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tr("Prévenir un proche par SMS", "Text someone close"))
                Text(
                    if (state.value.emergencyPhone.isBlank()) {
                        tr(
                            "Renseignez le contact d'urgence dans Réglages › Sécurité",
                            "Set the emergency contact in Settings › Safety"
                        )
                    } else {
                        // The name is preferred; with a blank name and a phone set, the phone
                        // number itself is shown after the prefix.
                        state.value.emergencyName.ifBlank {
                            state.value.emergencyPhone
                        }.let { tr("Contact : $it", "Contact: $it") }
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The switch is disabled and shown off while the phone is blank. The stored
            // antiTheftSms flag is left as is, so it shows on again once a phone is entered.
            Switch(
                checked = state.value.antiTheftSms && state.value.emergencyPhone.isNotBlank(),
                onCheckedChange = { settings.update { r -> r.copy(antiTheftSms = it) } },
                enabled = state.value.emergencyPhone.isNotBlank(),
            )
        }
    }
}

/** Libellé d'une puce de sensibilité. */
@Composable
private fun TheftSensitivityChipLabel(t: TheftSensitivity) {
    Text(
        when (t) {
            TheftSensitivity.LOW -> tr("Faible", "Low")
            TheftSensitivity.MEDIUM -> tr("Moyenne", "Medium")
            TheftSensitivity.HIGH -> tr("Élevée", "High")
        },
    )
}

/** Libellé d'une puce de délai, en secondes. */
@Composable
private fun DelayChipLabel(seconds: Int) {
    // Only the number and the unit are shown, with no translation.
    Text("$seconds s")
}

/*
 * Renders every app setting from one snapshot of the settings flow, plus the learned pace flow.
 * Each control writes back through update, with a copy of the current settings that changes one
 * field, so the screen redraws from the next flow value. The garage keeps two local states, adding
 * and editing, that open one shared BikeDialog; saving calls addBike or editBike, and closing
 * clears both. Chips and Section are small helpers that give the choice rows and headings the same
 * look.
 */
package fr.garvolin.app.ui.settings

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.LanguageSetting
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.premium.Features
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.settings.BatterySaver
import fr.garvolin.app.settings.Bike
import fr.garvolin.app.settings.SettingsRepository
import fr.garvolin.app.poi.PoiCategory
import fr.garvolin.app.ui.safety.AntiTheftSettings
import fr.garvolin.app.ui.safety.BackNavigationIcon
import fr.garvolin.app.ui.safety.SettingToggle

/**
 * Réglages : langue, unités, voix, alertes, sécurité, antivol, garage et allure apprise.
 * Chaque changement est écrit tout de suite par [SettingsRepository.update].
 * Plusieurs vélos demandent Premium : sans lui, l'ajout ouvre la page Premium ([onAdvancedStats]).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    settings: SettingsRepository,
    isPremium: Boolean,
    onAdvancedStats: () -> Unit,
    onSimulate: () -> Unit,
    onBack: () -> Unit,
) {
    // The State object itself is kept, not just its value, because AntiTheftSettings receives it
    // further down; s is the snapshot this composition reads.
    val state = settings.settings.collectAsStateWithLifecycle()
    val s = state.value
    val pace by settings.pace.collectAsStateWithLifecycle()
    // The crash alert is an SMS: the permission is asked when detection is turned on.
    val smsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // editing holds the bike being changed and adding is true for a new one; either of them opens
    // the dialog below.
    var editing by remember { mutableStateOf<Bike?>(null) }
    var adding by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("Réglages", "Settings")) },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Section(tr("Langue", "Language"))
            // Language names stay in their own language and only the system choice goes through
            // tr; the chip equal to s.language is the selected one.
            Chips(LanguageSetting.entries, s.language, {
                when (it) {
                    LanguageSetting.AUTO -> tr("Système", "System")
                    LanguageSetting.FR -> "Français"
                    LanguageSetting.EN -> "English"
                }
            }) { l ->
                // Applied at once: the texts switch on the next recomposition.
                I18n.init(l)
                settings.update { it.copy(language = l) }
            }
            SettingToggle(
                tr("Unités impériales", "Imperial units"), tr("mi et mph au lieu de km et km/h", "mi and mph instead of km and km/h"),
                s.imperialUnits,
            ) { v -> settings.update { it.copy(imperialUnits = v) } }

            Section(tr("Guidage", "Guidance"))
            SettingToggle(tr("Guidage vocal", "Voice guidance"), "", s.voiceEnabled) { v -> settings.update { it.copy(voiceEnabled = v) } }
            Text(tr("Volume de la voix", "Voice volume"), style = MaterialTheme.typography.bodySmall)
            // Each drag step calls update, so the volume is stored continuously between 0 and 1,
            // not only when the finger lifts.
            Slider(
                value = s.voiceVolume,
                onValueChange = { v -> settings.update { it.copy(voiceVolume = v) } },
                valueRange = 0f..1f,
            )
            // The rate is shown with one decimal, so a stored 1.25 reads as 1.3×, while the slider
            // runs from 0.5 to 2.
            Text(tr("Débit de parole", "Speech rate") + " : ${"%.1f".format(s.speechRate)}×", style = MaterialTheme.typography.bodySmall)
            Slider(
                value = s.speechRate,
                onValueChange = { v -> settings.update { it.copy(speechRate = v) } },
                valueRange = 0.5f..2f,
            )
            SettingToggle(
                tr("Vibrations", "Vibration"), tr("Le téléphone vibre aux changements de direction", "The phone buzzes at turns"),
                s.vibrationGuidance,
            ) { v -> settings.update { it.copy(vibrationGuidance = v) } }
            Text(tr("Mode gants", "Gloves mode"), style = MaterialTheme.typography.bodyMedium)
            // Stored as plain strings, and the chips only ever write OFF, COLD or ON. Any other
            // stored value gets the Always label, with no chip selected.
            Chips(listOf("OFF", "COLD", "ON"), s.glovesMode, {
                when (it) {
                    "OFF" -> tr("Désactivé", "Off")
                    "COLD" -> tr("Par temps froid", "When cold")
                    else -> tr("Toujours", "Always")
                }
            }) { g -> settings.update { it.copy(glovesMode = g) } }
            SettingToggle(
                tr("Image dans l'image", "Picture-in-picture"), tr("Carte réduite en quittant l'appli pendant le guidage", "Small map when leaving the app while guiding"),
                s.pipEnabled,
            ) { v -> settings.update { it.copy(pipEnabled = v) } }
            SettingToggle(tr("Garder l'écran allumé", "Keep screen on"), "", s.keepScreenOn) { v -> settings.update { it.copy(keepScreenOn = v) } }
            Text(tr("Économiseur de batterie", "Battery saver"), style = MaterialTheme.typography.bodyMedium)
            // Battery saver labels come from each entry's own label, not from tr.
            Chips(BatterySaver.entries, s.batterySaver, { it.label }) { b -> settings.update { it.copy(batterySaver = b) } }

            Section(tr("Météo, points utiles et alertes", "Weather, points of interest and alerts"))
            SettingToggle(tr("Météo", "Weather"), "", s.weatherEnabled) { v -> settings.update { it.copy(weatherEnabled = v) } }
            Text(tr("Points utiles le long de l'itinéraire", "Points of interest along the route"), style = MaterialTheme.typography.bodyMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PoiCategory.entries.forEach { c ->
                    FilterChip(
                        selected = c in s.poiCategories,
                        onClick = {
                            settings.update { it.copy(poiCategories = if (c in it.poiCategories) it.poiCategories - c else it.poiCategories + c) }
                        },
                        label = { Text("${c.emoji} ${c.label}") },
                    )
                }
            }
            SettingToggle(tr("Alerte de pente", "Slope alerts"), "", s.slopeAlerts) { v -> settings.update { it.copy(slopeAlerts = v) } }
            SettingToggle(tr("Alerte de pluie", "Rain alerts"), "", s.rainAlerts) { v -> settings.update { it.copy(rainAlerts = v) } }
            SettingToggle(tr("Alerte de coucher du soleil", "Sunset alerts"), "", s.sunsetAlerts) { v -> settings.update { it.copy(sunsetAlerts = v) } }

            Section(tr("Sécurité", "Safety"))
            SettingToggle(
                tr("Détection de chute", "Crash detection"),
                tr("SMS au contact d'urgence sans réponse après une chute", "SMS to the emergency contact when a crash gets no answer"),
                s.crashDetection,
            ) { v ->
                if (v) smsPermission.launch(Manifest.permission.SEND_SMS)
                // The value is saved right after the request is launched, without waiting for its
                // answer.
                settings.update { it.copy(crashDetection = v) }
            }
            // Every keystroke is written through update. The field shows s.emergencyName, so typed
            // text appears only once the settings flow emits the new value.
            OutlinedTextField(
                value = s.emergencyName,
                onValueChange = { v -> settings.update { it.copy(emergencyName = v) } },
                label = { Text(tr("Nom du contact d'urgence", "Emergency contact name")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = s.emergencyPhone,
                onValueChange = { v -> settings.update { it.copy(emergencyPhone = v) } },
                label = { Text(tr("Téléphone du contact d'urgence", "Emergency contact phone")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // This screen only forwards the tap to onSimulate.
            OutlinedButton(onClick = onSimulate, modifier = Modifier.padding(top = 8.dp)) {
                Text(tr("Simuler une chute", "Simulate a fall"))
            }

            Section(tr("Alarme antivol", "Anti-theft alarm"))
            // Receives both the repository and the State, so the anti-theft controls read and
            // write the same settings as this screen.
            AntiTheftSettings(settings, state)

            Section(tr("Garage", "Garage"))
            s.bikes.forEach { b ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The radio button reflects s.activeBikeId, and selectBike and deleteBike act
                    // by id. Nothing here asks for confirmation before deleting.
                    RadioButton(selected = b.id == s.activeBikeId, onClick = { settings.selectBike(b.id) })
                    Text(b.name, modifier = Modifier.weight(1f))
                    TextButton(onClick = { editing = b }) { Text(tr("Modifier", "Edit")) }
                    TextButton(onClick = { settings.deleteBike(b.id) }) { Text(tr("Supprimer", "Delete")) }
                }
            }
            // Without premium the single bike is the garage; a further bike opens the paywall.
            OutlinedButton(onClick = {
                if (Features.unlocked(PremiumFeature.ADVANCED_STATS, isPremium)) adding = true else onAdvancedStats()
            }) { Text(tr("Ajouter un vélo", "Add a bike")) }

            Section(tr("Allure apprise", "Learned pace"))
            SettingToggle(
                tr("Utiliser mon allure mesurée", "Use my measured pace"),
                if (pace.isReliable) {
                    tr(
                        "Durées × ${"%.2f".format(pace.ratio)} (sur ${"%.0f".format(pace.measuredKm)} km)",
                        "Durations × ${"%.2f".format(pace.ratio)} (over ${"%.0f".format(pace.measuredKm)} km)",
                    )
                } else {
                    tr("Pas encore assez de kilomètres mesurés", "Not enough measured kilometres yet")
                },
                s.useMeasuredPace,
            ) { v -> settings.update { it.copy(useMeasuredPace = v) } }
            // resetPace is passed as a function reference and runs on tap with no confirmation.
            OutlinedButton(onClick = settings::resetPace) { Text(tr("Réinitialiser l'allure", "Reset pace")) }

            Section(tr("Confidentialité", "Privacy"))
            SettingToggle(
                tr("Statistiques anonymes", "Anonymous stats"),
                tr("Aide à améliorer l'appli, sans position ni identité", "Helps improve the app, with no location or identity"),
                s.statsEnabled,
            ) { v -> settings.update { it.copy(statsEnabled = v) } }
        }
    }

    // The dialog is composed only while one of the two states is set. Closing it drops its
    // remembered fields, so the next opening starts again from the bike's values.
    if (adding || editing != null) {
        // Copied to a local val so that the null test and bike.id can be used inside onSave, which
        // clears editing only after using it.
        val bike = editing
        BikeDialog(
            bike = bike,
            onDismiss = { adding = false; editing = null },
            onSave = { name, profile ->
                if (bike == null) settings.addBike(name, profile) else settings.editBike(bike.id, name, profile)
                adding = false
                editing = null
            },
        )
    }
}

/** Nom et profil d'itinéraire d'un vélo, nouveau ([bike] null) ou existant. */
@Composable
private fun BikeDialog(bike: Bike?, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // Field values start from the bike, or from an empty name and the CYCLEWAY profile for a new
    // bike, and live only inside the dialog until Save.
    var name by remember { mutableStateOf(bike?.name ?: "") }
    var profile by remember { mutableStateOf(bike?.defaultProfile ?: RideProfile.CYCLEWAY.name) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = name.isNotBlank(), onClick = { onSave(name.trim(), profile) }) { Text(tr("Enregistrer", "Save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Annuler", "Cancel")) } },
        title = { Text(if (bike == null) tr("Nouveau vélo", "New bike") else tr("Modifier le vélo", "Edit bike")) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(tr("Nom", "Name")) },
                    singleLine = true,
                )
                // Profiles travel as entry names, and the label maps each one back with valueOf,
                // which always finds it because the list comes from the same entries. A stored
                // profile name that is not among the entries leaves no chip selected.
                Chips(RideProfile.entries.map { it.name }, profile, { n -> RideProfile.valueOf(n).let { "${it.emoji} ${it.label}" } }) { profile = it }
            }
        },
    )
}

/**
 * Section heading, with space above and below, placed before each group of settings.
 */
@Composable
private fun Section(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
}

/**
 * Generic single-choice row: a chip is selected when its value equals selected, and a tap calls
 * onPick even on the chip already chosen. FlowRow wraps the chips onto further lines when they do
 * not fit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Chips(values: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { v ->
            FilterChip(selected = v == selected, onClick = { onPick(v) }, label = { Text(label(v)) })
        }
    }
}

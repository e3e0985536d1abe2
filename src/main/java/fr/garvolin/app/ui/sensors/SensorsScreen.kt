/*
 * Builds the Bluetooth sensor screen from the sensor manager's four flows and the saved settings,
 * all collected while the lifecycle is active. Permissions are checked before scanning and before
 * the one-time reconnection of saved sensors. When they are missing, the scan button requests them
 * and starts the scan only if all were granted. Saved sensors come from settings and show their
 * link state from the manager, while found devices that are already saved are left out of the
 * search results.
 */
package fr.garvolin.app.ui.sensors

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.AppContainer
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.sensors.SensorKind
import fr.garvolin.app.sensors.SensorLink
import fr.garvolin.app.ui.formatSpeed
import fr.garvolin.app.ui.safety.BackNavigationIcon

/**
 * Capteurs Bluetooth (Premium SENSORS, vérifié par l'entrée du menu Plus avant d'ouvrir cet écran) :
 * recherche, capteurs mémorisés avec leur liaison, et dernières mesures reçues.
 *
 * Route "sensors" : `SensorsScreen(container, onBack)`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SensorsScreen(container: AppContainer, onBack: () -> Unit) {
    val manager = container.sensors
    val context = LocalContext.current
    val found by manager.found.collectAsStateWithLifecycle()
    val scanning by manager.scanning.collectAsStateWithLifecycle()
    val links by manager.links.collectAsStateWithLifecycle()
    val readings by manager.readings.collectAsStateWithLifecycle()
    val settings by container.settings.settings.collectAsStateWithLifecycle()

    // From Android 12, scanning and connecting need their own runtime permissions.
    val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        emptyArray()
    }
    val granted = { needed.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED } }
    // The scan runs only when every requested permission was granted; a refusal leaves the screen
    // as it was, with no message.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) manager.scan()
    }
    // Saved sensors reconnect as soon as the screen opens.
    LaunchedEffect(Unit) { if (granted()) manager.connectSaved() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("Capteurs Bluetooth", "Bluetooth sensors")) },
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
            // isAvailable() is a plain call that nothing here observes. The warning and the
            // button's enabled state follow it only when one of the collected flows triggers a
            // recomposition.
            if (!manager.isAvailable()) {
                Text(
                    tr("Bluetooth désactivé ou absent.", "Bluetooth is off or missing."),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Button(
                enabled = !scanning && manager.isAvailable(),
                onClick = { if (granted()) manager.scan() else permissions.launch(needed) },
            ) {
                Text(if (scanning) tr("Recherche…", "Searching…") else tr("Rechercher des capteurs", "Search for sensors"))
            }

            Heading(tr("Mesures", "Readings"))
            // Each reading present becomes one part, and the parts are joined by three spaces;
            // with none, the line says there is no reading. The sensor speed is in km/h and is
            // divided by 3.6 before formatSpeed, so 36 km/h is passed as 10.
            Text(
                listOfNotNull(
                    readings.heartRate?.let { "❤️ $it bpm" },
                    readings.cadenceRpm?.let { "🔄 $it rpm" },
                    readings.powerWatts?.let { "⚡ $it W" },
                    readings.speedKmh?.let { formatSpeed(it / 3.6) },
                ).joinToString("   ").ifEmpty { tr("Aucune mesure", "No reading") },
            )

            Heading(tr("Mes capteurs", "My sensors"))
            if (settings.sensors.isEmpty()) Text(tr("Aucun capteur mémorisé", "No saved sensor"))
            settings.sensors.forEach { s ->
                val kind = runCatching { SensorKind.valueOf(s.kind) }.getOrNull()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${kind?.emoji.orEmpty()} ${s.name}")
                        Text(
                            when (links[s.address] ?: SensorLink.DISCONNECTED) {
                                SensorLink.CONNECTED -> tr("Connecté", "Connected")
                                SensorLink.CONNECTING -> tr("Connexion…", "Connecting…")
                                SensorLink.DISCONNECTED -> tr("Déconnecté", "Disconnected")
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    TextButton(onClick = { manager.forget(s.address) }) { Text(tr("Oublier", "Forget")) }
                }
            }

            Heading(tr("Capteurs trouvés", "Sensors found"))
            // Devices whose address matches a saved sensor are hidden, so once settings contain a
            // device it shows under My sensors only.
            found.filter { d -> settings.sensors.none { it.address == d.address } }.forEach { d ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${d.kind.emoji} ${d.name} · ${d.kind.label}", modifier = Modifier.weight(1f))
                    TextButton(onClick = { manager.remember(d) }) { Text(tr("Mémoriser", "Remember")) }
                }
            }
        }
    }
}

/**
 * Subheading for the three sections, with spacing above and below.
 */
@Composable
private fun Heading(text: String) {
    Text(text, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}

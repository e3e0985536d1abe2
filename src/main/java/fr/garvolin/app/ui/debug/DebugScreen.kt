/*
 * Renders a diagnostic screen with build and device configuration, the last recorded crash and a
 * live list of log entries. Entries come from DebugLog.entries, collected as lifecycle-aware
 * state, so the list, the auto-scroll and the copy button all read the current snapshot. The crash
 * text is read once from container.reporter into local state, and the clear button resets both the
 * reporter and that state. BackButton supplies the top bar's navigation icon.
 */
package fr.garvolin.app.ui.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.AppContainer
import fr.garvolin.app.BuildConfig
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import java.text.SimpleDateFormat
import java.util.Locale

/** Écran de diagnostic : montre la config, le journal des logs et le
 *  dernier crash, que l'on peut recopier dans le presse-papiers. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugScreen(container: AppContainer, onBack: () -> Unit) {
    val context = LocalContext.current
    val entries by DebugLog.entries.collectAsStateWithLifecycle()
    // The crash is read from the reporter only on first composition, so later changes in the
    // reporter are not seen while the screen stays composed. A null reporter starts this at null
    // and hides the crash card.
    var lastCrash by remember { mutableStateOf(container.reporter?.lastCrash) }
    val listState = rememberLazyListState()
    // Remembered so one formatter is reused across recompositions; it gives 24-hour times such as
    // 14:05:09.
    val fmt = remember { SimpleDateFormat("HH:mm:ss", Locale.FRANCE) }

    // Suit les nouveaux logs (append) en bas de liste
    LaunchedEffect(entries.size) {
        // Keyed on the entry count, so this reruns only when the count changes. The guard avoids
        // scrolling to lastIndex -1 on an empty list.
        if (entries.isNotEmpty()) listState.scrollToItem(entries.lastIndex)
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Diagnostic") }, navigationIcon = { BackButton(onBack) }) },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .padding(horizontal = 12.dp),
        ) {
            // Rebuilt on each recomposition as five newline-separated lines, with no trailing
            // newline after the last.
            val cfg = buildString {
                append("Version ${BuildConfig.VERSION_NAME} · ")
                append("${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}").append('\n')
                append("Moteur d'itinéraire : ${container.routing.id} (${BuildConfig.BROUTER_BASE_URL})").append('\n')
                // Shows only whether the key is blank, never its value.
                append("Clé GraphHopper : ${if (BuildConfig.GRAPHHOPPER_API_KEY.isBlank()) "ABSENTE" else "présente"}").append('\n')
                // Shows the geocoder implementation's simple class name, which is null for
                // anonymous classes.
                append("Recherche : ${container.geocoder::class.simpleName}").append('\n')
                val dev = BuildConfig.DEV_SERVER_URL
                // ifBlank prints "aucun" when the URL is empty or whitespace only.
                append("Serveur de dev : ${dev.ifBlank { "aucun" }}")
            }
            Text(cfg, style = MaterialTheme.typography.bodySmall)

            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The report puts the crash first when present, then one "level/tag: message" line
                // per entry, for example "E/Net: timeout". Unlike the on-screen list, it has no
                // timestamps. It uses the entries snapshot held at click time.
                OutlinedButton(onClick = {
                    val report = (listOfNotNull(lastCrash) +
                        entries.map { "${it.level}/${it.tag}: ${it.message}" }).joinToString("\n")
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("GarvoLin debug", report))
                }) { Text("Copier logs + crash") }
                // Only writes a debug-level entry with tag "Debug" through DebugLog.d; this screen
                // does nothing else on click.
                OutlinedButton(onClick = { DebugLog.d("Debug", "Test d'envoi au serveur de dev") }) {
                    Text("Envoyer test")
                }
            }

            // The card exists only while lastCrash is non-null.
            lastCrash?.let { crash ->
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Dernier crash", fontWeight = FontWeight.Bold)
                        Text(
                            crash,
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                        )
                        Row(
                            modifier = Modifier.padding(top = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Both steps are needed. The local state was captured once, so
                            // clearing only the reporter would leave the card visible. With a null
                            // reporter, only the local state is cleared.
                            OutlinedButton(onClick = {
                                container.reporter?.clearLastCrash()
                                lastCrash = null
                            }) { Text("Effacer") }
                        }
                    }
                }
            }

            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                state = listState,
            ) {
                // Items have no key, so rows are tracked by position. Each row shows the formatted
                // time, level, tag and message.
                items(entries) { e ->
                    Text(
                        text = "${fmt.format(e.time)} ${e.level} ${e.tag}: ${e.message}",
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/** Bouton retour de la barre du haut. */
@Composable
private fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The content description comes from tr with French and English texts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Retour", "Back"))
    }
}

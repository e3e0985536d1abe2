/*
 * Shows a dialog listing the ways to choose the ride's start, passes the choice to setStart on the
 * view model, then closes. Search results live only in the dialog's remembered state and come from
 * vm.search. Favorites and recents are collected from the places store. The map option instead
 * asks the view model to treat the next long press as the start.
 */
package fr.garvolin.app.ui.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.geocoding.Place
import fr.garvolin.app.i18n.tr
import kotlinx.coroutines.launch

/**
 * Choix du point de départ : ma position, un favori, un lieu récent, un résultat de recherche
 * ou, si [allowPickOnMap], un appui long sur la carte.
 */
@Composable
fun StartPickerDialog(vm: MapViewModel, onDismiss: () -> Unit, allowPickOnMap: Boolean) {
    // Lifecycle-aware collection pauses these updates while the screen is not at least started.
    val favorites by vm.container.places.favorites.collectAsStateWithLifecycle()
    val recents by vm.container.places.recents.collectAsStateWithLifecycle()
    // Query, results and message are remembered per dialog, so they are lost when it closes.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Place>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A null place means the current position; setStart runs before the dialog closes.
    val pick = { p: Place? -> vm.setStart(p); onDismiss() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("Fermer", "Close")) } },
        title = { Text(tr("Point de départ", "Starting point")) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Row(Modifier.fillMaxWidth()) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text(tr("Rechercher un lieu", "Search a place")) },
                    )
                    // Search is enabled from three characters. The message is reset first. A
                    // failure puts its message there and leaves the results empty, while an empty
                    // success shows "No results".
                    TextButton(onClick = {
                        scope.launch {
                            message = null
                            results = runCatching { vm.search(query) }
                                .onFailure { message = it.message }.getOrDefault(emptyList())
                            if (results.isEmpty() && message == null) message = tr("Aucun résultat", "No results")
                        }
                    }, enabled = query.length >= 3) { Text("🔍") }
                }
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Results come first, then my location, the map option, favorites and recents, all
                // drawn by PlaceLine.
                results.forEach { PlaceLine("🔎 ${it.name}", it.detail) { pick(it) } }
                PlaceLine(tr("📍 Ma position", "📍 My location"), "") { pick(null) }
                if (allowPickOnMap) {
                    // pickStartOnMap only sets pickingStart; the next long press on the map then
                    // becomes the start through onMapLongPress.
                    PlaceLine(tr("👆 Choisir sur la carte (appui long)", "👆 Pick on the map (long press)"), "") {
                        vm.pickStartOnMap(); onDismiss()
                    }
                }
                favorites.forEach { f -> PlaceLine("${f.kind.emoji} ${f.place.name}", f.place.detail) { pick(f.place) } }
                recents.forEach { PlaceLine("🕘 ${it.name}", it.detail) { pick(it) } }
            }
        },
    )
}

/**
 * One clickable row. The detail line is omitted when blank, and both lines are limited to one
 * line.
 */
@Composable
internal fun PlaceLine(title: String, detail: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(title, maxLines = 1)
        if (detail.isNotBlank()) Text(detail, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}

package fr.garvolin.app.ui.rides

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.rides.BikePart
import kotlin.math.roundToInt

// Dialog that lets the user name a bike part, set its limit and offset,
// and save, replace, delete or dismiss it.
@Composable
private fun PartDialog(
    part: BikePart?,
    onSave: (name: String, limitKm: Int, offsetKm: Double) -> Unit,
    onReplaced: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf(part?.name ?: "") }
    var limit by remember { mutableStateOf(part?.limitKm?.toString() ?: "3000") }
    // The field accepts digits only, so a stored offset is rounded to whole km for editing; 1234.6
    // shows as "1235" and saves back as 1235.0.
    var offset by remember { mutableStateOf(part?.offsetKm?.roundToInt()?.toString() ?: "0") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (part == null) tr("Suivre une pièce", "Track a part") else part.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only a new part gets a name field. An existing part keeps its name, because save
                // falls back to part.name when the name is blank.
                if (part == null) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(tr("Nom", "Name")) }, singleLine = true)
                }
                // Non-digits are stripped, so save falls back to 3000 only when the field is empty
                // or the number overflows Int.
                OutlinedTextField(value = limit, onValueChange = { limit = it.filter { c -> c.isDigit() } }, label = { Text(tr("Limite (km)", "Limit (km)")) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(value = offset, onValueChange = { offset = it.filter { c -> c.isDigit() } }, label = { Text(tr("Km déjà roulés avec cette pièce", "Km already on this part")) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                if (onReplaced != null) TextButton(onClick = onReplaced) { Text(tr("Pièce remplacée", "Part replaced")) }
                if (onDelete != null) TextButton(onClick = onDelete) { Text(tr("Supprimer", "Delete"), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(name.ifBlank { part?.name ?: tr("Pièce", "Part") }, limit.toIntOrNull() ?: 3000, offset.toDoubleOrNull() ?: 0.0) }) { Text(tr("Enregistrer", "Save")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Annuler", "Cancel")) } },
    )
}

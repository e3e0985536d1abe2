/*
 * Shows a promo-code dialog that sends the typed code and the install id to
 * `container.promo.redeem` and displays the outcome. Local state holds the code, a busy flag, the
 * result message and whether that message is an error. The `promo.until` flow fills the banner for
 * a Premium grant that is already active. Submit stays disabled until the code has at least 3
 * characters and no request is running, and any edit clears the previous message.
 */
package fr.garvolin.app.ui.offline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.AppContainer
import fr.garvolin.app.i18n.tr
import kotlinx.coroutines.launch

@Composable
fun RedeemDialog(container: AppContainer, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // Set before the coroutine starts and cleared after either outcome, so a second tap cannot
    // start another request while one is still pending.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Only decides the colour of the message: error colour when true, primary colour otherwise.
    var error by remember { mutableStateOf(false) }
    val until by container.promo.until.collectAsStateWithLifecycle()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = code.length >= 3 && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        // The success value `it` is put into the message as the end date, and a
                        // failure shows the exception message or a fallback text.
                        container.promo.redeem(code, container.analytics.installId)
                            .onSuccess {
                                error = false
                                msg = tr("✅ Premium offert jusqu'au $it. Bonne route !",
                                         "✅ Free Premium until $it. Enjoy your rides!")
                            }
                            .onFailure {
                                error = true
                                msg = it.message ?: tr("Code refusé", "Code refused")
                            }
                        // Runs after both branches, so Submit is enabled again once the request
                        // ends, as long as the code still has 3 or more characters.
                        busy = false
                    }
                },
            ) { Text(tr("Valider", "Submit")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("Fermer", "Close")) }
        },
        title = { Text(tr("Code promo", "Promo code")) },
        text = {
            Column {
                // The active-Premium banner is hidden while a message is shown, and it comes back
                // after the next edit clears `msg`.
                if (container.promo.active && msg == null) {
                    Text(
                        tr("Premium offert actif jusqu'au $until.",
                           "Free Premium active until $until."),
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                OutlinedTextField(
                    value = code,
                    onValueChange = {
                        // Normalisation frappe : majuscules, alphanumérique + tirets, 32 caractères max
                        code = it.uppercase().filter { c -> c.isLetterOrDigit() || c == '-' }.take(32)
                        msg = null
                    },
                    label = { Text(tr("Code", "Code")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    modifier = Modifier.fillMaxWidth(),
                )
                msg?.let {
                    Text(it,
                        color = if (error) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 8.dp))
                }
            }
        },
    )
}

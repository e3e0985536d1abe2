package fr.garvolin.app.ui.safety

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.safety.CrashAlert

/**
 * Alerte de chute : compte à rebours avant le SMS au contact d'urgence, puis le résultat de
 * l'envoi. « Je vais bien » annule l'alerte ([onDismiss]).
 */
@Composable
fun CrashAlertOverlay(alert: CrashAlert, contactName: String, onDismiss: () -> Unit) {
    val who = contactName.ifBlank { tr("votre contact d'urgence", "your emergency contact") }
    AlertDialog(
        // Only the button answers: a tap beside the dialog must not cancel the alert by mistake.
        onDismissRequest = {},
        confirmButton = { Button(onClick = onDismiss) { Text(tr("Je vais bien", "I'm fine")) } },
        title = { Text(tr("Chute détectée", "Crash detected"), fontWeight = FontWeight.Bold) },
        text = {
            when {
                // An error takes precedence over sent: with both set, the failure text is shown in
                // the error colour. Otherwise the countdown shows secondsLeft as it currently
                // stands in alert.
                alert.error != null -> Text(
                    tr("SMS non envoyé à $who : ${alert.error}", "SMS not sent to $who: ${alert.error}"),
                    color = MaterialTheme.colorScheme.error,
                )
                alert.sent -> Text(tr("SMS envoyé à $who.", "SMS sent to $who."))
                else -> Text(
                    tr(
                        "Sans réponse, $who sera prévenu dans ${alert.secondsLeft} s.",
                        "Without an answer, $who will be alerted in ${alert.secondsLeft} s.",
                    ),
                )
            }
        },
    )
}

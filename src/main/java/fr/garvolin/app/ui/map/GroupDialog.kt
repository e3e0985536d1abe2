/*
 * Shows a dialog for a group ride. When the view model holds no group code, the user can create a
 * group or type a code to join. Once a code exists, the dialog shows it along with the other
 * members' names and a share action. State comes from MapViewModel's groupCode and groupMembers
 * flows, collected with lifecycle awareness, and every change goes back through createGroup,
 * joinGroup or leaveGroup. As a result, the dialog switches branches on its own when the code flow
 * updates.
 */
package fr.garvolin.app.ui.map

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.live.GroupRideRepository

/**
 * «Sortie groupe» : créer ou rejoindre un groupe par code court, voir les membres,
 * partager le code.
 */
@Composable
fun GroupDialog(vm: MapViewModel, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // A null code means the user is not in a group, and this one value drives both the confirm
    // button and the body branch.
    val code by vm.groupCode.collectAsStateWithLifecycle()
    val members by vm.groupMembers.collectAsStateWithLifecycle()
    // The typed text is held with remember, so it survives recomposition but resets once the
    // dialog leaves composition.
    var typed by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (code != null) {
                // Leaving closes the dialog, while join and create leave it open so it can switch
                // to showing the new code.
                TextButton(onClick = { vm.leaveGroup(); onDismiss() }) {
                    Text(tr("Quitter le groupe", "Leave group"))
                }
            } else if (GroupRideRepository.isValidCode(typed)) {
                // Join is offered only when the typed text passes GroupRideRepository.isValidCode.
                // Otherwise the same slot shows Create, so a partial entry such as "AB" still
                // offers to create a group.
                TextButton(onClick = { vm.joinGroup(typed) }) { Text(tr("Rejoindre", "Join")) }
            } else {
                TextButton(onClick = { vm.createGroup() }) { Text(tr("Créer un groupe", "Create group")) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("Fermer", "Close")) }
        },
        title = { Text(tr("Sortie groupe", "Group ride")) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The code is copied into a local val because it is a delegated property, and
                // Kotlin cannot smart-cast a delegate to non-null inside the branch.
                val currentCode = code
                if (currentCode == null) {
                    Text(
                        tr(
                            "Créez un groupe et partagez son code, ou saisissez celui d'un ami. Pendant la sortie, chacun voit les autres sur la carte.",
                            "Create a group and share its code, or enter a friend's. During the ride, everyone sees each other on the map.",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Input is normalized on every keystroke. For example, "ab-12 cd9" is
                    // uppercased to "AB-12 CD9", filtered to "AB12CD9" and cut to six characters,
                    // giving "AB12CD".
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(6) },
                        modifier = Modifier.padding(top = 12.dp),
                        singleLine = true,
                        label = { Text(tr("Code du groupe", "Group code")) },
                    )
                } else {
                    Text(tr("Code du groupe", "Group code"), style = MaterialTheme.typography.labelMedium)
                    Text(
                        currentCode,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 4.sp,
                    )
                    // An empty member list shows a hint instead of a bare "With you:" line.
                    // Otherwise the names are joined with joinToString's default ", " separator.
                    val others = if (members.isEmpty()) {
                        tr("Personne d'autre pour l'instant (positions visibles pendant la sortie).",
                           "Nobody else yet (positions shown during the ride).")
                    } else {
                        tr("Avec vous : ", "With you: ") + members.joinToString { it.name }
                    }
                    Text(others, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
                    // The share button builds a plain-text ACTION_SEND intent containing the code
                    // and wraps it in a chooser so the user picks the target app. It launches
                    // through the composition's Context.
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(
                                Intent.EXTRA_TEXT,
                                tr("On roule ensemble avec GarvoLin ? Code du groupe : $currentCode",
                                   "Shall we ride together with GarvoLin? Group code: $currentCode"),
                            )
                        ctx.startActivity(Intent.createChooser(send, tr("Partager le code", "Share the code")))
                    }) { Text(tr("Partager le code", "Share the code")) }
                }
            }
        },
    )
}

/*
 * Shows an anti-theft alarm screen whose icon, texts, colours and buttons follow the alarm state
 * collected from AntiTheftManager, and whose option switches read and write SettingsRepository. In
 * the Off state it offers options and an arm button wired to manager.arm. In every other state it
 * offers a stop button that goes through authenticate before manager.disarm runs. authenticate
 * disarms at once when the device has no secure lock, uses a system BiometricPrompt on API 30 and
 * above, and below that hands a confirm-credential intent to the activity-result launcher, whose
 * RESULT_OK callback disarms.
 */
package fr.garvolin.app.ui.safety

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.antitheft.AntiTheftManager
import fr.garvolin.app.antitheft.TheftState
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.settings.SettingsRepository

/**
 * Armement de l'alarme antivol + écran d'alerte plein écran (fond
 * rouge).
 * Le désarmement exige l'authentification du téléphone (empreinte /
 * code / schéma).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AntiTheftScreen(
    manager: AntiTheftManager,
    settings: SettingsRepository,
    onBack: () -> Unit,
) {
    // Lifecycle-aware collection recomposes the screen on each new state, for example each tick of
    // the Arming countdown, and pauses collection while the screen is not started.
    val state by manager.state.collectAsStateWithLifecycle()
    val s by settings.settings.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The launcher has to be registered during composition, so it is created here and only
    // launched later from authenticate. Only RESULT_OK disarms, so a cancelled or failed
    // credential check leaves the alarm as it is.
    val credential = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) manager.disarm()
    }

    // stop passes disarm as the success action and the launcher as the way to start the pre-API-30
    // credential intent, so both authentication paths end in the same manager.disarm call.
    val stop: () -> Unit = {
        authenticate(context, manager::disarm) { credential.launch(it) }
    }

    // This one flag drives the red background, the white texts and the inverted stop-button
    // colours below.
    val ringing = state == TheftState.Ringing

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(tr("Alarme antivol", "Anti-theft alarm")) },
            navigationIcon = { BackNavigationIcon(onBack) },
        )
    }) { padding ->
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(if (ringing) Color(0xFFB71C1C) else Color.Transparent)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // Ringing is tested first, so it wins; Arming and Armed both fall through to the
            // closed lock.
            Text(
                when {
                    ringing -> "🚨"
                    state == TheftState.Off -> "🔓"
                    else -> "🔒"
                },
                fontSize = 72.sp,
                modifier = Modifier.padding(top = 16.dp),
            )
            // As an expression, this when has no else branch, so it compiles only while these four
            // cases cover every TheftState. Arming carries secondsLeft; with secondsLeft = 5 the
            // text reads "Arming in 5 s…".
            Text(
                when (val st = state) {
                    TheftState.Off -> tr("Alarme désactivée", "Alarm off")
                    is TheftState.Arming -> tr(
                        "Armement dans ${st.secondsLeft} s…",
                        "Arming in ${st.secondsLeft} s…",
                    )
                    TheftState.Armed -> tr("Alarme antivol activée", "Anti-theft alarm on")
                    TheftState.Ringing -> tr("Votre vélo a été déplacé !", "Your bike has been moved!")
                },
                color = if (ringing) Color.White else Color.Unspecified,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            // Off gets setup instructions, while Arming, Armed and Ringing all share the stop
            // instructions.
            Text(
                if (state == TheftState.Off) {
                    tr(
                        "Garez le vélo, glissez le téléphone dans la sacoche, puis " +
                            "activez. Au moindre mouvement : sirène et notification.",
                        "Park the bike, slip the phone into the bag, then turn it on. " +
                            "At the slightest movement: siren and notification.",
                    )
                } else {
                    tr(
                        "Laissez le téléphone dans la sacoche. Pour arrêter : empreinte " +
                            "ou code du téléphone.",
                        "Leave the phone in the bag. To stop: fingerprint or phone code.",
                    )
                },
                color = if (ringing) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 10.dp),
            )

            // The options card and the arm button exist only in the Off state, so the switches
            // cannot be changed while the alarm is arming, armed or ringing.
            if (state == TheftState.Off) {
                Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(tr("Options", "Options"), fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        // This switch writes through a dedicated setter, whereas the SMS switch
                        // below rewrites the whole settings object with copy inside update.
                        SettingToggle(
                            title = tr("Envoyer aussi une notification Signal K", "Also send a Signal K notification"),
                            description = tr("Alerte sur un autre appareil du réseau (ex. plotter)", "Alert on another device on the network (e.g. plotter)"),
                            checked = s.antiTheftSignalKNotification,
                            onCheckedChange = settings::setAntiTheftSignalKNotification,
                        )
                        SettingToggle(
                            title = tr("Alerte par SMS (GPS + lien)", "SMS alert (GPS + link)"),
                            description = tr("Si réseau cellulaire sans couverture Wi-Fi", "If cellular network without Wi-Fi coverage"),
                            checked = s.antiTheftSms,
                            onCheckedChange = { on -> settings.update { it.copy(antiTheftSms = on) } },
                        )
                        // The number is shown only while SMS is on; it is the emergency contact's,
                        // and a blank one asks the user to set that contact in the settings.
                        if (s.antiTheftSms) {
                            // Both texts read s.emergencyPhone from the same collected settings,
                            // so editing the contact elsewhere updates this line on the next
                            // emission.
                            Text(
                                if (s.emergencyPhone.isBlank())
                                    tr("Renseignez le contact d'urgence dans Réglages › Sécurité", "Set the emergency contact in Settings › Safety")
                                else tr("Envoi à : ${s.emergencyPhone}", "Sending to: ${s.emergencyPhone}"),
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(vertical = 4.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // The delay itself is handled by the manager; this screen only reflects it through
                // the Arming state and its seconds countdown.
                Button(
                    onClick = manager::arm,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                ) {
                    Icon(Icons.Outlined.Lock, null)
                    Spacer(Modifier.width(8.dp))
                    Text(tr("Activer l'alarme (départ différé)", "Arm the alarm (delayed start)"), fontSize = 16.sp)
                }
                Text(
                    tr(
                        "L'alarme dissuade et prévient, mais ne remplace pas un antivol. " +
                            "Elle ne fonctionne que si le téléphone reste avec le vélo.",
                        "The alarm deters and alerts, but doesn't replace a lock. " +
                            "It only works if the phone stays with the bike.",
                    ),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 12.dp),
                )
            } else {
                Spacer(Modifier.height(24.dp))
                // The stop button appears during Arming as well, so a countdown can be cancelled
                // too, and it always goes through authenticate.
                Button(
                    onClick = stop,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    colors = if (ringing) {
                        // On the red background the button turns white with the alarm red as its
                        // content colour, keeping the stop action readable.
                        ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color(0xFFB71C1C),
                        )
                    } else {
                        ButtonDefaults.buttonColors()
                    },
                ) {
                    Icon(Icons.Outlined.LockOpen, null)
                    Spacer(Modifier.width(8.dp))
                    Text(tr("Arrêter l'alarme (authentification)", "Stop the alarm (authentication)"), fontSize = 16.sp)
                }
            }
        }
    }
}

/** Bouton retour de la barre du haut. */
@Composable
internal fun BackNavigationIcon(onBack: () -> Unit) {
    // The content description gives screen readers a label for the icon-only button.
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Retour", "Back"))
    }
}

/** Ligne de réglage : titre, description et interrupteur. */
@Composable
internal fun SettingToggle(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
        // weight(1f) gives the texts all remaining width, which keeps the switch at the right edge
        // however long the title is.
        Column(Modifier.weight(1f)) {
            Text(title)
            // A blank description adds no second line, so a title-only toggle stays compact.
            if (description.isNotBlank()) Text(description, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** Lance l'authentification du téléphone (empreinte / code / schéma).
 *  API 30+ : BiometricPrompt qui accepte le code de l'appareil en repli.
 *  Avant : intent ConfirmDeviceCredential transmis à launchCredential.
 *  Sans verrouillage sécurisé, ou sans intent disponible, on désarme directement. */
private fun authenticate(
    context: Context,
    onSuccess: () -> Unit,
    launchCredential: (Intent) -> Unit,
) {
    // getSystemService can return null. A null manager or a device without PIN, pattern or
    // password leaves nothing to verify, so a single tap on stop disarms.
    val km = context.getSystemService(KeyguardManager::class.java)
    if (km == null || !km.isDeviceSecure) {
        onSuccess()
        return
    }
    val title = tr("Arrêter l'alarme antivol", "Stop the anti-theft alarm")
    // API 30 (R) is the level from which BIOMETRIC_WEAK can be combined with DEVICE_CREDENTIAL, so
    // the prompt itself offers the device code as a fallback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        BiometricPrompt.Builder(context)
            .setTitle(title)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
            .build()
            .authenticate(
                CancellationSignal(),
                ContextCompat.getMainExecutor(context),
                object : BiometricPrompt.AuthenticationCallback() {
                    // Only success is overridden; errors and failed attempts reach the base
                    // class's empty handlers, so the alarm keeps its state.
                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult?,
                    ) {
                        onSuccess()
                    }
                },
            )
        // Returning here keeps the older credential-intent path below from also running on API 30
        // and above.
        return
    }
    @Suppress("DEPRECATION")
    val intent = km.createConfirmDeviceCredentialIntent(title, null)
    // The intent is launched through the caller's launcher, and its result arrives in the
    // RESULT_OK check above; a null intent disarms directly, as in the no-lock case.
    if (intent != null) launchCredential(intent) else onSuccess()
}

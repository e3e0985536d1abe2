package fr.garvolin.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.garvolin.app.hazards.HazardType
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.navigation.AnnouncementPlanner
import fr.garvolin.app.navigation.NavState
import fr.garvolin.app.routing.Maneuver
import fr.garvolin.app.ui.formatDistance
import fr.garvolin.app.ui.formatDuration

/** Vue "gants" : icône de manœuvre géante, grande distance et grands boutons. */
@Composable
fun GlovesNavigationOverlay(
    state: NavState.Active,
    batteryLine: String?,
    onRecenter: () -> Unit,
    onReport: ((HazardType) -> Unit)?,
    onStop: () -> Unit,
) {
    // Progress can be null. The top card and the bottom summary both check it, so a missing fix
    // hides distances instead of failing.
    val p = state.progress
    // This stays true while the hazard dialog is open. The warning button sets it, and picking a
    // hazard or dismissing clears it. It is remembered, so recomposition does not close the
    // dialog.
    var reporting by remember { mutableStateOf(false) }
    // If onReport is null, the warning button is disabled and never sets reporting. The null check
    // also lets onReport be called inside the lambda without a second check.
    if (reporting && onReport != null) {
        // The hazard is forwarded first and only then is reporting cleared. On the next
        // recomposition the dialog leaves the tree.
        GlovesHazardDialog(onPick = { onReport(it); reporting = false }, onDismiss = { reporting = false })
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Grande carte de manœuvre en haut
        Surface(
            modifier = androidx.compose.ui.Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp),
            color = Color(0xFF1B7F4B),
            contentColor = Color.White,
            shadowElevation = 8.dp,
        ) {
            Column(Modifier.statusBarsPadding().padding(18.dp)) {
                // Rerouting wins over progress. A route being recalculated shows the spinner even
                // if progress is still present. The maneuver view needs rerouting to be false and
                // progress to be non-null.
                if (!state.rerouting && p != null) {
                    val next = p.nextInstruction
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With no next instruction, the icon falls back to CONTINUE. The text
                        // below falls back to the straight-on phrase, so the two stay consistent
                        // up to the end.
                        Icon(
                            imageVector = maneuverIcon(next?.maneuver ?: Maneuver.CONTINUE),
                            contentDescription = null,
                            modifier = androidx.compose.ui.Modifier.size(96.dp),
                        )
                        Spacer(androidx.compose.ui.Modifier.width(12.dp))
                        Column {
                            // This is the distance to the next maneuver, not the whole route. The
                            // remaining totals are shown in the bottom bar.
                            Text(formatDistance(p.distanceToNextMeters), fontSize = 52.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 54.sp)
                            Text(
                                next?.let { AnnouncementPlanner.phrase(it) } ?: tr("Tout droit jusqu'à l'arrivée", "Straight on to the end"),
                                fontSize = 22.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.size(40.dp), color = Color.White)
                        Spacer(androidx.compose.ui.Modifier.width(14.dp))
                        // This branch is reached either while rerouting or when there is no
                        // progress yet. Rerouting true gives the recalculating label; rerouting
                        // false means progress was null, so it says it is waiting for GPS.
                        Text(if (state.rerouting) tr("Recalcul…", "Recalculating…") else tr("Recherche GPS…", "Finding GPS…"), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Barre résumé + grandes actions en bas
        Column(
            modifier = androidx.compose.ui.Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(10.dp),
        ) {
            // Without progress, the summary card is skipped. The spacer and the three buttons
            // below still show, so stop and recenter stay reachable.
            if (p != null) {
                Surface(
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(18.dp),
                    shadowElevation = 6.dp,
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // Remaining time and remaining distance sit at opposite ends of the
                            // row because of SpaceBetween.
                            Text(formatDuration(p.remainingSeconds), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
                            Text(formatDistance(p.remainingMeters), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        // The battery line is optional. When it is null, the card holds only the
                        // time and distance row.
                        if (batteryLine != null) Text(batteryLine, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(androidx.compose.ui.Modifier.height(10.dp))
            // All three buttons have weight 1f, so each takes a third of the width left after two
            // 10 dp gaps. On a 360 dp row that is (360 − 20) / 3 ≈ 113.3 dp each.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Only onTap is set here. A long press calls the null onLongPress and does
                // nothing, so it does not fall through to opening the dialog.
                BigButton("⚠️", Color(0xFF3A4044), enabled = onReport != null, modifier = androidx.compose.ui.Modifier.weight(1f), onTap = { reporting = true })
                BigButton("🎯", Color(0xFF3A4044), modifier = androidx.compose.ui.Modifier.weight(1f), onTap = onRecenter)
                // STOP sets only onLongPress, so a short tap on it does nothing. The hint text
                // tells the rider to hold it.
                BigButton(tr("STOP", "STOP"), Color(0xFFC62828), modifier = androidx.compose.ui.Modifier.weight(1f), hint = tr("appui long", "long press"), onLongPress = onStop)
            }
        }
    }
}

/**
 * A 96 dp tall coloured tile with white text and an optional hint line. It detects taps and long
 * presses only while enabled, and is drawn at 40 % alpha when disabled.
 */
@Composable
private fun BigButton(
    text: String,
    color: Color,
    modifier: androidx.compose.ui.Modifier,
    enabled: Boolean = true,
    hint: String? = null,
    onTap: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
) {
    Box(
        modifier = modifier
            .height(96.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(18.dp))
            .background(if (enabled) color else color.copy(alpha = 0.4f))
            .pointerInput(enabled) {
                // The pointerInput key is enabled, so the block restarts when the flag flips. When
                // disabled it installs no detector at all, and touches on the tile are ignored.
                // Because onLongPress is always passed, detectTapGestures routes a long press
                // there rather than to onTap.
                if (enabled) detectTapGestures(
                    onTap = { onTap?.invoke() },
                    onLongPress = { onLongPress?.invoke() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, color = Color.White, textAlign = TextAlign.Center)
            // The hint is a second, smaller line under the label. Only STOP passes one.
            if (hint != null) Text(hint, fontSize = 13.sp, color = Color.White.copy(alpha = 0.85f))
        }
    }
}

/**
 * Shows one large row per hazard type. A dismiss by back, by tapping outside, or through Cancel
 * all call the same onDismiss.
 */
@Composable
private fun GlovesHazardDialog(onPick: (HazardType) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Signaler", "Report")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows follow the declaration order of HazardType. Each row's pointerInput is
                // keyed on its own hazard, and tap handling is delegated to glovesHazardTap with
                // onPick.
                HazardType.entries.forEach { hz ->
                    Box(
                        modifier = androidx.compose.ui.Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
                            .background(Color(0xFF3A4044))
                            .pointerInput(hz) { glovesHazardTap(onPick, hz) },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Two spaces separate the emoji from the label so the two stay apart at 22
                        // sp.
                        Text("${hz.emoji}  ${hz.label}", modifier = androidx.compose.ui.Modifier.padding(start = 16.dp), color = Color.White, fontSize = 22.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(tr("Annuler", "Cancel")) } },
    )
}

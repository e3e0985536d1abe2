/*
 * Suspends while detecting taps and reports the given hazard type to onPick on every tap, until
 * cancelled.
 */
package fr.garvolin.app.ui.map

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import fr.garvolin.app.hazards.HazardType

suspend fun PointerInputScope.glovesHazardTap(
    onPick: (HazardType) -> Unit,
    hazard: HazardType,
) { detectTapGestures(onTap = { onPick(hazard) }) }

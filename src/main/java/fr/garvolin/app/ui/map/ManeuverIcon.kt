package fr.garvolin.app.ui.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.ForkLeft
import androidx.compose.material.icons.filled.ForkRight
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.RoundaboutRight
import androidx.compose.material.icons.filled.Straight
import androidx.compose.material.icons.filled.TurnLeft
import androidx.compose.material.icons.filled.TurnRight
import androidx.compose.material.icons.filled.TurnSharpLeft
import androidx.compose.material.icons.filled.TurnSharpRight
import androidx.compose.material.icons.filled.TurnSlightLeft
import androidx.compose.material.icons.filled.TurnSlightRight
import androidx.compose.material.icons.filled.UTurnLeft
import androidx.compose.ui.graphics.vector.ImageVector
import fr.garvolin.app.routing.Maneuver

/** Icône d'une manœuvre de guidage. */
fun maneuverIcon(m: Maneuver): ImageVector = when (m) {
    Maneuver.CONTINUE -> Icons.Filled.Straight
    Maneuver.SLIGHT_LEFT -> Icons.Filled.TurnSlightLeft
    Maneuver.LEFT -> Icons.Filled.TurnLeft
    Maneuver.SHARP_LEFT -> Icons.Filled.TurnSharpLeft
    Maneuver.SLIGHT_RIGHT -> Icons.Filled.TurnSlightRight
    Maneuver.RIGHT -> Icons.Filled.TurnRight
    Maneuver.SHARP_RIGHT -> Icons.Filled.TurnSharpRight
    Maneuver.KEEP_LEFT -> Icons.Filled.ForkLeft
    Maneuver.KEEP_RIGHT -> Icons.Filled.ForkRight
    Maneuver.U_TURN -> Icons.Filled.UTurnLeft
    Maneuver.ROUNDABOUT -> Icons.Filled.RoundaboutRight
    Maneuver.ARRIVE -> Icons.Filled.Flag
    Maneuver.VIA_REACHED -> Icons.Filled.Place
}

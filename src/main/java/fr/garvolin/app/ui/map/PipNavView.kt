/*
 * Renders a compact navigation screen for a picture-in-picture window from the view model's
 * navigation state. The collected state is narrowed to either an active guided route or a free
 * ride, and the progress and GPS fix are taken from whichever applies. Those values feed three
 * stacked parts: a colored banner, a map that does nothing when touched or moved, and a one-line
 * summary showing arrival time and remaining distance when progress exists, otherwise current
 * speed, otherwise nothing. In any other state the banner stays empty and the map gets no route.
 */
package fr.garvolin.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.Maneuver
import fr.garvolin.app.navigation.AnnouncementPlanner
import fr.garvolin.app.navigation.NavState
import fr.garvolin.app.ui.formatArrival
import fr.garvolin.app.ui.formatDistance
import fr.garvolin.app.ui.formatDuration
import fr.garvolin.app.ui.formatSpeed

/**
 * Vue simplifiée affichée à l'intérieur de la fenêtre flottante (PiP).
 * Uniquement la prochaine manœuvre, la carte et un récapitulatif, pour
 * rester lisible à petite échelle.
 */
@Composable
fun PipNavView(vm: MapViewModel) {
    // Collected with lifecycle awareness, so updates pause while the owner is below the started
    // state.
    val nav by vm.navState.collectAsStateWithLifecycle()
    // These casts give null for any other state, so every later branch tests these values instead
    // of matching on nav.
    val active = nav as? NavState.Active
    val free = nav as? NavState.FreeRide
    // Null outside guidance, and also during guidance before any progress exists; the banner
    // treats that second case like rerouting.
    val p = active?.progress
    // Comes from whichever mode is running and stays null otherwise, which removes the user marker
    // and the speed summary.
    val fix = active?.fix ?: free?.fix

    // The map takes all leftover height through weight(1f), so the banner and the summary keep
    // their natural size.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        // Bandeau : prochaine manœuvre, ou statistiques du trajet libre.
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    // Rouge en trajet libre, vert sinon.
                    Color(if (free != null) 0xFFB71C1C else 0xFF1B7F4B)
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tested before the maneuver branch so that p is known to be non-null there; for
            // example, an active route with rerouting false but p null still shows the rerouting
            // text.
            if (active != null && (active.rerouting || p == null)) {
                Text(
                    tr("Recalcul…", "Rerouting…"),
                    color = Color.White,
                    fontSize = 14.sp,
                )
            } else if (active != null) {
                // The !! holds because this branch needs active non-null and the previous
                // condition false, which leaves p non-null; nextInstruction itself may be null,
                // and then the CONTINUE icon and a generic phrase are used.
                val next = p!!.nextInstruction
                val maneuver = next?.maneuver ?: Maneuver.CONTINUE
                Icon(
                    maneuverIcon(maneuver),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = Color.White,
                )
                Spacer(Modifier.width(6.dp))
                Column {
                    Text(
                        formatDistance(p.distanceToNextMeters),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The announcement phrase is reused as a caption, kept to one ellipsized line
                    // to fit the small window.
                    val phrase = next?.let { AnnouncementPlanner.phrase(it) }
                        ?: tr("Continuez", "Continue")
                    Text(
                        phrase,
                        color = Color.White,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else if (free != null) {
                // Missing stats show as zero distance and zero duration rather than hiding the
                // column.
                Column {
                    Text(
                        formatDistance(free.stats?.distanceMeters ?: 0.0),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        formatDuration(free.stats?.movingSeconds ?: 0L),
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                }
            }
        }

        // Carte sans interactions : tous les rappels sont vides.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Follows the system dark setting, not the app theme.
            val isDark = isSystemInDarkTheme()
            // Only the active route is passed, so selectedRoute 0 refers to it. The marker prefers
            // the position snapped onto the route over the raw fix position, and traveled splits
            // the line at the snapped segment. Every callback is empty, so gestures, clicks and
            // bound changes have no effect here.
            BikeMap(
                modifier = Modifier.fillMaxSize(),
                routes = active?.let { listOf(it.route) } ?: emptyList(),
                selectedRoute = 0,
                user = fix?.let { UserMarker(p?.snapped ?: it.position, it.bearingDegrees, it.speedMps) },
                start = null,
                destination = null,
                via = active?.via ?: emptyList(),
                navigating = active != null || free != null,
                following = true,
                traveled = p?.let { TraveledSplit(it.segmentIndex, it.snapped) },
                darkMode = isDark,
                poiCategories = emptySet(),
                bike = null,
                hazards = emptyList(),
                onHazardClick = {},
                groupMembers = emptyList(),
                focus = null,
                focusRequest = 0,
                recenterRequest = 0,
                routeBottomPaddingPx = 0,
                onLongPress = {},
                onPoiClick = {},
                onUserGesture = {},
                onVisibleBoundsChanged = {},
            )
        }

        // Récap compact : arrivée + distance restante, ou vitesse.
        Text(
            p?.let {
                "${formatArrival(it.remainingSeconds)} · ${formatDistance(it.remainingMeters)}"
            } ?: fix?.speedMps?.let { formatSpeed(it) }.orEmpty(),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            fontSize = 11.sp,
        )
    }
}

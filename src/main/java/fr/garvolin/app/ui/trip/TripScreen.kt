/*
 * Plans a multi-day trip for the route passed in. The chosen kilometres per day split the route
 * into stages, and each stage end is looked up for a town and nearby services. Stages are
 * recomputed from route and kmPerDay, while the map of looked-up ends depends on the route alone,
 * so changing the daily distance reuses any end already found. A LaunchedEffect fills that map one
 * stage at a time, and each card shows a waiting line until its end arrives.
 */
package fr.garvolin.app.ui.trip

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.garvolin.app.AppContainer
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.Route
import fr.garvolin.app.trip.StageEnd
import fr.garvolin.app.trip.StageServices
import fr.garvolin.app.trip.TripPlanner
import fr.garvolin.app.ui.formatDistance
import fr.garvolin.app.ui.safety.BackNavigationIcon

/**
 * Voyage en étapes (Premium TRIP_PLANNER, vérifié par le bouton de l'onglet Boucles avant d'ouvrir
 * cet écran) : l'itinéraire affiché sur la carte est découpé par kilomètres par jour
 * ([TripPlanner.split]), et chaque fin d'étape montre la ville et les services proches
 * ([StageServices.around] : campings, hôtels, gares).
 *
 * Route "trip" : `TripScreen(route, container, onBack)`, où route est l'itinéraire affiché sur la
 * carte : `activity.mapViewModel.ui.value.let { it.routes.getOrNull(it.selectedRoute) }`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripScreen(route: Route?, container: AppContainer, onBack: () -> Unit) {
    // Starts at 80 km per day; only the five chip values below can be chosen.
    var kmPerDay by remember { mutableIntStateOf(80) }
    // One StageServices per screen composition, built on container.http.
    val services = remember { StageServices(container.http) }
    // A null route gives an empty list, so no lookup runs and no card is drawn.
    val stages = remember(route, kmPerDay) { route?.let { TripPlanner.split(it, kmPerDay) }.orEmpty() }
    // Stage ends by route point index; kept across length changes, since ends often repeat.
    val ends = remember(route) { mutableStateMapOf<Int, StageEnd>() }
    // Keyed on stages, so a new daily distance relaunches the loop. The loop skips every toIndex
    // already in ends and looks up only the new ones, in stage order. The route is checked inside
    // because it is nullable.
    LaunchedEffect(stages) {
        stages.forEach { st ->
            if (route != null && st.toIndex !in ends) ends[st.toIndex] = services.around(route.points[st.toIndex])
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("Voyage en étapes", "Multi-day trip")) },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Without a route the screen shows only this hint; return@Column ends the column
            // content early, so the chips and cards are skipped.
            if (route == null) {
                Text(tr("Calculez d'abord un itinéraire sur la carte.", "First plan a route on the map."))
                return@Column
            }
            Text(tr("Total : ${formatDistance(route.distanceMeters)}", "Total: ${formatDistance(route.distanceMeters)}"))
            Text(tr("Kilomètres par jour", "Kilometres per day"), fontWeight = FontWeight.SemiBold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A tap sets kmPerDay, which recomputes the stages and so relaunches the lookups.
                listOf(40, 60, 80, 100, 120).forEach { km ->
                    FilterChip(selected = kmPerDay == km, onClick = { kmPerDay = km }, label = { Text("$km km") })
                }
            }
            stages.forEach { st ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            tr("Étape ${st.number} · ${formatDistance(st.distanceMeters)}", "Stage ${st.number} · ${formatDistance(st.distanceMeters)}"),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Ascent and descent are truncated to whole metres, so 123.9 m shows as
                        // 123 m.
                        Text("↗ ${st.ascendMeters.toInt()} m · ↘ ${st.descendMeters.toInt()} m", style = MaterialTheme.typography.bodySmall)
                        // Read from the state map, so a card updates by itself once the lookup for
                        // its end is stored.
                        val end = ends[st.toIndex]
                        if (end == null) {
                            Text(tr("Recherche des services…", "Looking for services…"), style = MaterialTheme.typography.bodySmall)
                        } else {
                            // A lookup with no town shows a question mark instead of a name.
                            Text(tr("Arrivée : ${end.town ?: "?"}", "Finish: ${end.town ?: "?"}"))
                            if (end.services.isEmpty()) {
                                Text(tr("Aucun service trouvé à proximité", "No service found nearby"), style = MaterialTheme.typography.bodySmall)
                            }
                            // Each service line shows its emoji, its name and its distance,
                            // formatted like the route total.
                            end.services.forEach { sv ->
                                Text("${sv.kind.emoji} ${sv.name} · ${formatDistance(sv.distanceMeters)}", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

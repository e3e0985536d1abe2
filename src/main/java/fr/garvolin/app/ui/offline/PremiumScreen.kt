/*
 * Shows either a subscription paywall or an offline-area manager. The choice depends on whether
 * the offline-maps feature is unlocked and which feature the caller highlighted. PremiumScreen
 * collects premium state from the container, refreshes the store and the offline-map list once on
 * entry, and hands off to Paywall or OfflineAreas. OfflineAreas keeps the search text, the chosen
 * place and the area size as remembered local state, turns a place into a bounding box through
 * OfflineAreaPlanner, and starts map and routing downloads through one local start function.
 * Downloaded areas and routing segments are listed from container flows, and each row reads its
 * error, progress or size from the emitted object.
 */
package fr.garvolin.app.ui.offline

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.AppContainer
import fr.garvolin.app.geocoding.Place
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.premium.AreaSize
import fr.garvolin.app.premium.OfflineArea
import fr.garvolin.app.premium.Features
import fr.garvolin.app.premium.OfflineAreaPlanner
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.premium.RoutingSegment
import kotlinx.coroutines.delay
import org.maplibre.android.geometry.LatLngBounds

/**
 * Paywall and offline-map area management.
 *
 * Without the offline-maps unlock this is a paywall: icon, a headline
 * steered by the feature the caller tapped, each feature with its emoji
 * and description, price/trial from the store and a purchase button.
 *
 * With it, it becomes the area manager: search a town to download its map
 * and routing data, save the area visible on the map, and list downloaded
 * areas and routing segments.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PremiumScreen(
    container: AppContainer,
    highlight: PremiumFeature?,
    visibleBounds: () -> LatLngBounds?,
    onBack: () -> Unit,
) {
    // isPremium is compared with == true below, so a null value counts as not premium in the same
    // way as false.
    val isPremium by container.premium.isPremium.collectAsStateWithLifecycle()
    // offlineOk drives both the top-bar title and whether the area manager can appear in the body.
    val offlineOk = Features.unlocked(PremiumFeature.OFFLINE_MAPS, isPremium == true)

    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition. refresh and load are called in that order inside one coroutine.
    LaunchedEffect(Unit) {
        container.premium.refresh()
        container.offlineMaps.load()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (offlineOk) "Cartes hors-ligne" else "GarvoLin Premium") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp)) {
            // A subscriber who arrives highlighting a different feature still sees the paywall.
            // For example, with offlineOk true and highlight set to any feature other than
            // OFFLINE_MAPS, the else branch runs.
            if (offlineOk && (highlight == null || highlight == PremiumFeature.OFFLINE_MAPS)) {
                OfflineAreas(container, visibleBounds)
            } else {
                Paywall(container, highlight)
            }
            // The debug row exists only when the container provides debugPremium. Its switch
            // mirrors and sets that object's enabled flow.
            container.debugPremium?.let { debug ->
                val on by debug.enabled.collectAsStateWithLifecycle()
                // The weighted spacer takes the Column's leftover height, pushing the debug row to
                // the bottom of the screen.
                Spacer(Modifier.weight(1f))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr("[Debug] Simuler un abonnement", "[Debug] Simulate a subscription"),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    // debug::set receives the switch's new checked value directly.
                    Switch(checked = on, onCheckedChange = debug::set)
                }
            }
        }
    }
}

@Composable
private fun Paywall(container: AppContainer, highlight: PremiumFeature?) {
    // launchPurchase is handed this Activity, so the screen must be hosted with an Activity as its
    // LocalContext; otherwise the cast throws.
    val activity = LocalContext.current as Activity
    // Price and trial length are nullable store values; together they decide the purchase button's
    // label and the follow-up line under it.
    val price by container.premium.formattedPrice.collectAsStateWithLifecycle()
    val trialDays by container.premium.trialDays.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Filled.WorkspacePremium,
            contentDescription = null,
            tint = Color(0xFFE0A100),
            modifier = Modifier.padding(12.dp).height(56.dp),
        )
        Text("GarvoLin Premium", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The highlighted feature gets its own line only when the caller passed one.
        highlight?.let { f ->
            Text(
                tr(
                    "${f.emoji} ${f.title} fait partie de Premium",
                    "${f.emoji} ${f.title} is part of Premium",
                ),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        Spacer(Modifier.height(8.dp))
        // Every entry of PremiumFeature is listed in enum order; only the highlighted one has a
        // bold title.
        PremiumFeature.entries.forEach { f ->
            ListItem(
                leadingContent = { Text(f.emoji, fontSize = 22.sp) },
                headlineContent = { Text(f.title, fontWeight = if (f == highlight) FontWeight.Bold else null) },
                supportingContent = { Text(f.description) },
            )
        }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { container.premium.launchPurchase(activity) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            // A trial takes precedence over the price. With trialDays 7 and a known price, the
            // label offers 7 free days and the price moves to the line below. With no trial but a
            // price, the label shows the price. With neither, the label is a bare subscribe.
            val label = when {
                trialDays != null -> tr("Essayer gratuitement ${trialDays} jours", "Try free for ${trialDays} days")
                price != null -> tr("S'abonner — ${price}", "Subscribe — ${price}")
                else -> tr("S'abonner", "Subscribe")
            }
            Text(label)
        }
        // This line appears only when both a trial and a price are known, so the price is never
        // shown twice.
        if (trialDays != null && price != null) {
            Text(
                tr("puis ${price}, sans engagement", "then ${price}, cancel anytime"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            tr(
                "Recherche, itinéraires, guidage vocal, météo et points utiles restent gratuits. " +
                    "Abonnement résiliable à tout moment depuis Google Play.",
                "Search, routing, voice guidance, weather and points of interest stay free. " +
                    "Cancel anytime from Google Play.",
            ),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

@Composable
private fun OfflineAreas(container: AppContainer, visibleBounds: () -> LatLngBounds?) {
    val areas by container.offlineMaps.areas.collectAsStateWithLifecycle()
    val segments by container.offlineRoutingData.segments.collectAsStateWithLifecycle()
    // Screen pixel density, passed to every map download started from this screen.
    val density = LocalContext.current.resources.displayMetrics.density
    // Error or hint text shown under the save button; null hides it.
    var message by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<Place>()) }
    // Set when a search result is picked. While set, the result list is hidden and the area card
    // is shown instead.
    var chosen by remember { mutableStateOf<Place?>(null) }
    // The size choice persists across different chosen places for as long as this composable stays
    // composed.
    var size by remember { mutableStateOf(AreaSize.SURROUNDINGS) }

    // Downloads the map and routing data of an area, then clears the search.
    fun start(name: String, bounds: LatLngBounds, maxZoom: Double) {
        // download returns a Boolean. On true, the routing segments covering the same bounds are
        // queued, and the search and any message are cleared. On false, only the subscribers-only
        // message is set, and query and chosen are left as they were.
        message = if (container.offlineMaps.download(name, bounds, maxZoom, density)) {
            container.offlineRoutingData.download(container.offlineRoutingData.segmentsFor(bounds))
            // Emptying the query also empties the result list, because the effect below reruns
            // with a query shorter than three characters.
            query = ""
            chosen = null
            null
        } else {
            tr("Fonctionnalité réservée aux abonnés.", "Subscribers only.")
        }
    }

    // Each change of query cancels the previous run of this effect, so the 300 ms delay acts as a
    // debounce: only text left unchanged for 300 ms reaches the geocoder.
    LaunchedEffect(query) {
        // At least three characters are needed after trimming: "Ly" clears the results, while
        // "Lyon" searches. The chosen-name check skips a search when the text is exactly the
        // picked place's name, which is set right after a click.
        if (query.trim().length >= 3 && chosen?.name != query) {
            delay(300)
            // Any failure yields an empty list, and at most six places are kept. The untrimmed
            // query is what gets sent.
            results = runCatching { container.geocoder.search(query, null) }.getOrDefault(emptyList()).take(6)
        } else {
            results = emptyList()
        }
    }

    Text(
        tr(
            "Cherchez une ville ou un lieu : la carte et les données d'itinéraire de la zone " +
                "sont téléchargées, et calcul, recalcul et guidage fonctionnent ensuite sans réseau.",
            "Search for a town or place: the map and routing data for the area are downloaded, " +
                "and planning, rerouting and guidance then work without signal.",
        ),
        style = MaterialTheme.typography.bodyMedium,
    )

    // Typing anything other than the chosen place's name drops the choice and returns to
    // result-list mode.
    OutlinedTextField(
        value = query,
        onValueChange = { query = it; if (chosen?.name != it) chosen = null },
        label = { Text("Ville ou lieu à maîtriser") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    )
    // Results are listed only while no place is chosen.
    if (chosen == null) {
        results.forEach { place ->
            ListItem(
                headlineContent = { Text(place.name, maxLines = 1) },
                supportingContent = { if (place.detail.isNotBlank()) Text(place.detail, maxLines = 1) },
                modifier = Modifier.clickable {
                    // chosen is assigned before query, so the effect keyed on the new query sees
                    // matching names and does not search again.
                    chosen = place
                    query = place.name
                    results = emptyList()
                },
            )
        }
    }
    // The box and tile count are recomputed on each recomposition from the place position and the
    // selected size's radius and maximum zoom, so the size estimate follows the chips.
    chosen?.let { place ->
        val box = OfflineAreaPlanner.boxAround(place.position, size.radiusKm)
        val tiles = OfflineAreaPlanner.tileCount(box, size.maxZoom)
        Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(place.name, fontWeight = FontWeight.SemiBold)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One chip per AreaSize entry; tapping one replaces size, which reshapes the
                    // box and updates the estimate above.
                    AreaSize.entries.forEach { s ->
                        FilterChip(selected = size == s, onClick = { size = s }, label = { Text(s.label) })
                    }
                }
                Text(
                    tr(
                        "Carte : environ ${OfflineAreaPlanner.estimatedMegabytes(tiles)} Mo",
                        "Map: about ${OfflineAreaPlanner.estimatedMegabytes(tiles)} MB",
                    ) + tr(
                        " · données d'itinéraire de la région en plus",
                        " · plus the region's routing data",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The planner's box is converted with LatLngBounds.from, taking north, east, south
                // and west in that order. The size's integer maximum zoom becomes the Double that
                // download expects.
                Button(
                    onClick = {
                        start(
                            place.name,
                            LatLngBounds.from(box.north, box.east, box.south, box.west),
                            size.maxZoom.toDouble(),
                        )
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) { Text("Maîtriser ${place.name} hors-ligne") }
            }
        }
    }

    // Saves the area currently visible on the map.
    TextButton(
        onClick = {
            val bounds = visibleBounds()
            if (bounds == null) {
                // With no visible bounds, only a hint is shown and nothing is downloaded.
                message = tr(
                    "Affichez d'abord la zone voulue sur la carte.",
                    "First show the area you want on the map.",
                )
            } else {
                // The default name counts from the current list: with two areas the new one is
                // called "Area 3". Names are not checked for uniqueness, so deleting an area can
                // lead to a repeated number. Visible-area saves always use maximum zoom 16.
                start(tr("Zone ${areas.size + 1}", "Area ${areas.size + 1}"), bounds, 16.0)
            }
        },
    ) { Text("Enregistrer la zone affichée hors-ligne") }
    // Both the subscribers-only refusal and the missing-bounds hint appear here in the error
    // colour.
    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    Spacer(Modifier.height(12.dp))
    // Areas and segments share one lazy list, so their keys must be unique together. The "seg-"
    // prefix keeps segment keys apart from area ids.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(
                tr("Zones téléchargées", "Downloaded areas"),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        items(areas, key = { it.id }) { area -> OfflineAreaRow(area, container) }
        item {
            Text(
                "${segments.size} segments d'itinéraire en cache (dans les zones abonnées)",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        items(segments, key = { "seg-${it.name}" }) { seg -> SegmentRow(seg, container) }
    }
}

/** Carte d'une zone de carte téléchargée : nom, état, suppression et progression. */
@Composable
private fun OfflineAreaRow(area: OfflineArea, container: AppContainer) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(area.name, fontWeight = FontWeight.SemiBold)
                    // Status priority is error first, then ready with size, then download
                    // percentage. The size is divided by 1024 × 1024, so 5,242,880 bytes reads as
                    // 5. The percentage truncates, so progress 0.427 reads as 42.
                    val sub =
                        area.error
                            ?: if (area.complete) {
                                tr(
                                    "Prête · ${area.sizeBytes / (1024 * 1024)} Mo",
                                    "Ready · ${area.sizeBytes / (1024 * 1024)} MB",
                                )
                            } else {
                                tr(
                                    "Téléchargement… ${(area.progress * 100).toInt()} %",
                                    "Downloading… ${(area.progress * 100).toInt()}%",
                                )
                            }
                    Text(
                        sub,
                        color = if (area.error != null) MaterialTheme.colorScheme.error else Color.Unspecified,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Deletion goes through the repository by id; the row disappears when the areas
                // flow emits without it.
                IconButton(onClick = { container.offlineMaps.delete(area.id) }) {
                    Icon(
                        Icons.Outlined.Delete,
                        contentDescription = tr("Supprimer", "Delete"),
                    )
                }
            }
            // The bar shows only for an unfinished area without an error, reading area.progress on
            // each draw.
            if (!area.complete && area.error == null) {
                LinearProgressIndicator(
                    progress = { area.progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Contenu d'une carte de zone dans «Cartes hors-ligne» : nom, état du téléchargement,
 * bouton d'action et barre de progression pendant le téléchargement.
 */
@Composable
private fun SegmentRow(segment: RoutingSegment, container: AppContainer) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "\uD83D\uDCF4 ${segment.name}", fontWeight = FontWeight.SemiBold)
                    // Erreur en priorité, sinon progression, sinon taille de la zone prête.
                    val status = segment.error ?: segment.progress?.let {
                        // A null progress means the segment is not downloading and is shown as
                        // ready. 1_048_576 is 1024 × 1024, so sizes read in whole megabytes. A
                        // progress of 1.0 still reads as downloading 100%.
                        tr("Téléchargement… ${(it * 100).toInt()} %", "Downloading… ${(100 * it).toInt()}%")
                    } ?: tr("Prêt · ${segment.sizeBytes / 1_048_576} Mo", "Ready · ${segment.sizeBytes / 1_048_576} MB")
                    Text(
                        text = status,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (segment.error != null) MaterialTheme.colorScheme.error else Color.Unspecified,
                    )
                }
                // The button re-queues this one segment as a single-name set. The click lambda is
                // remembered per container and segment, so the IconButton receives the same
                // instance until either changes.
                IconButton(onClick = remember(container, segment) { { container.offlineRoutingData.download(setOf(segment.name)) } }) {
                    Icon(Icons.Filled.Refresh, contentDescription = tr("Réessayer", "Retry"))
                }
            }
            // Progress is copied to a local so the remembered lambda returns a fixed value. Keying
            // remember on prog rebuilds the lambda whenever progress changes, and the bar exists
            // only while progress is non-null.
            val prog = segment.progress
            if (prog != null) {
                LinearProgressIndicator(
                    progress = remember<() -> Float>(prog) { { prog } },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

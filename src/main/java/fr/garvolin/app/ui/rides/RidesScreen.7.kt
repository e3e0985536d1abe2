package fr.garvolin.app.ui.rides

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.rides.Ride
import fr.garvolin.app.rides.RideRepository
import fr.garvolin.app.strava.StravaRepository
import fr.garvolin.app.ui.formatDistance
import fr.garvolin.app.ui.formatDuration
import fr.garvolin.app.ui.formatSpeed
import fr.garvolin.app.ui.map.ElevationChart
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RidesScreen(repo: RideRepository, onOpenRide: (String) -> Unit, onBack: () -> Unit) {
    // Collection pauses while the screen's lifecycle is below STARTED and resumes with the latest
    // list when it comes back.
    @Suppress("DEPRECATION") val rides by repo.rides.collectAsStateWithLifecycle()
    val importer = rememberRouteImportPicker()
    val scope = rememberCoroutineScope()
    // Null hides the status line. Each new pick clears it, so an old result never shows beside a
    // new attempt.
    var importMessage by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("Mes sorties", "My rides")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = tr("Retour", "Back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = {
                    importMessage = null
                    importer.pick { result ->
                        scope.launch {
                            // getOrNull drops the failure's cause, so every failed import shows
                            // the same generic message.
                            importMessage = when (val imported = result.getOrNull()) {
                                null -> tr("Import impossible : fichier invalide.", "Couldn't import that file.")
                                else -> {
                                    // The ride is saved before navigating so that its id exists
                                    // when the detail screen looks it up.
                                    val ride = repo.save(
                                        name = tr("Parcours importé", "Imported route"),
                                        route = imported.wpts,
                                        trackPoints = imported.points,
                                    )
                                    // Navigation happens before the success text is assigned, so
                                    // that text only appears if this screen stays composed.
                                    onOpenRide(ride.id)
                                    tr("Parcours importé ajouté à « Mes sorties ».", "Imported route added to My rides.")
                                }
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.FileUpload, null)
                Spacer(Modifier.width(8.dp))
                Text(tr("Importer un parcours (GPX)", "Import route (GPX)"))
            }
            importMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (rides.isEmpty()) {
                Text(
                    tr(
                        "Aucune sortie pour l'instant. Démarrez un parcours sur la carte : enregistrement démarré automatiquement, et la sortie est conservée une fois le parcours arrêté.",
                        "No rides yet. Start a route on the map: recording starts automatically, and the ride is saved once you reach the end.",
                    ),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying rows by id keeps each row's state with its ride when the list
                    // changes. Ride ids must be unique, because LazyColumn rejects duplicate keys.
                    items(rides, key = { it.id }) { ride -> RideRow(ride, onClick = { onOpenRide(ride.id) }) }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RideDetailScreen(repo: RideRepository, strava: StravaRepository, id: String, onRideAgain: (Ride) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // The ride is read once per id. Later changes in the repository do not refresh this screen
    // until the id changes.
    val ride = remember(id) { repo.get(id) }
    val athlete by strava.athlete.collectAsStateWithLifecycle()
    var stravaStatus by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ride?.name ?: tr("Sortie", "Ride")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = tr("Retour", "Back"))
                    }
                },
            )
        },
    ) { padding ->
        if (ride == null) {
            Text(tr("Sortie introuvable.", "Ride not found."), modifier = Modifier.padding(padding).padding(16.dp))
            // This returns from the content lambda only, leaving the top bar with its fallback
            // title.
            return@Scaffold
        }
        val s = ride.stats
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // startedAt is epoch milliseconds, shown in the device's current time zone.
            Text(
                Instant.ofEpochMilli(ride.startedAt).atZone(ZoneId.systemDefault()).format(dateFormat),
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Stat(tr("Distance", "Distance"), formatDistance(s.distanceMeters))
                Stat(tr("En mouvement", "Moving"), formatDuration(s.movingSeconds))
                Stat(tr("Moyenne", "Average"), formatSpeed(s.avgMovingSpeedMps))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Stat(tr("Vitesse max", "Max speed"), formatSpeed(s.maxSpeedMps))
                Stat(tr("Dénivelé +", "Climbing"), "${s.ascendMeters.roundToInt()} m")
                Stat(tr("Durée totale", "Total time"), formatDuration(s.elapsedSeconds))
            }
            // Extended stats — only shown when the track carried them.
            if (s.avgHeartRate != null || s.avgCadence != null || s.avgPower != null) {
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    s.avgHeartRate?.let { Stat(tr("Cardio moy.", "Avg heart rate"), "$it bpm") }
                    s.maxHeartRate?.let { Stat(tr("Cardio max", "Max heart rate"), "$it bpm") }
                    s.avgCadence?.let { Stat("Cadence", tr("$it tr/min", "$it rpm")) }
                    s.avgPower?.let { Stat(tr("Puissance", "Power"), "$it W") }
                }
            }
            // A null result means no elevation chart is drawn.
            val route = asRoute(ride)
            if (route != null) {
                ElevationChart(route = route, modifier = Modifier.padding(top = 16.dp))
            }
            // A null export does nothing and shows no message. The authority string must match the
            // FileProvider authority the app declares, or getUriForFile throws.
            Button(
                onClick = {
                    val file = repo.exportGpx(ride.id) ?: return@Button
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "application/gpx+xml"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, ride.name)
                        // This gives the chosen app temporary read access to the content URI.
                        // Without it the receiver cannot open the file.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(share, tr("Exporter la sortie (GPX)", "Export ride (GPX)")))
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { Text(tr("Exporter en GPX", "Export GPX")) }
            // The checks run in order: a missing configuration only shows a message, an unlinked
            // account opens the consent page, and a linked account uploads.
            OutlinedButton(
                onClick = {
                    if (!strava.isConfigured()) {
                        stravaStatus = tr(
                            "Strava n'est pas configuré dans cette version (identifiants d'API manquants).",
                            "Strava isn't configured in this version (missing API credentials).",
                        )
                    } else if (athlete == null) {
                        // Not linked yet: open the Strava consent page.
                        context.startActivity(Intent(Intent.ACTION_VIEW, strava.authorizeUri()))
                    } else {
                        stravaStatus = tr("Envoi en cours…", "Uploading…")
                        // uploadRide reports progress and the result through the callback. The
                        // scope is cancelled when this screen leaves composition, which also stops
                        // an upload in progress.
                        scope.launch { uploadRide(repo, ride, strava) { stravaStatus = it } }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { StravaButtonLabel(athlete) }
            stravaStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            OutlinedButton(
                onClick = { onRideAgain(ride) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(tr("Refaire cette sortie (éditer dans le planificateur)", "Ride again (edit in planner)")) }
            // The screen goes back right after deleting, because the remembered ride would
            // otherwise still show a ride that no longer exists.
            TextButton(
                onClick = {
                    repo.delete(ride.id)
                    onBack()
                },
            ) { Text(tr("Supprimer de l'historique", "Delete from history"), color = MaterialTheme.colorScheme.error) }
        }
    }
}

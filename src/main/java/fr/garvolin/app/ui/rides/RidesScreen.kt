package fr.garvolin.app.ui.rides

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.premium.Features
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.rides.BikePart
import fr.garvolin.app.rides.MaintenanceStore
import fr.garvolin.app.rides.RideRepository
import fr.garvolin.app.rides.RideSummary
import fr.garvolin.app.rides.RideTotals
import fr.garvolin.app.settings.SettingsRepository
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

/**
 * A getter, not a stored value: the formatter is rebuilt on each access, so a change of
 * I18n.locale shows on the next recomposition.
 */
private val dateFormat get() = DateTimeFormatter.ofPattern(
    "EEEE d MMMM · HH:mm",
    I18n.locale,
)

/**
 * Uses the device's current time zone on every access, so ride dates and the week and month totals
 * follow a zone change.
 */
private val RideSummary.date: ZonedDateTime
    get() = Instant.ofEpochMilli(startedAt).atZone(ZoneId.systemDefault())

/** Liste des sorties enregistrées. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun RidesScreen(
    repo: RideRepository,
    maintenance: MaintenanceStore,
    settings: SettingsRepository,
    isPremium: Boolean,
    onOpen: (rideId: String) -> Unit,
    onPremium: () -> Unit,
    onFreeRide: () -> Unit,
) {
    val rides by repo.rides.collectAsStateWithLifecycle()
    val parts by maintenance.parts.collectAsStateWithLifecycle()
    val stats = Features.unlocked(PremiumFeature.ADVANCED_STATS, isPremium)
    var editing by remember { mutableStateOf<BikePart?>(null) }
    var adding by remember { mutableStateOf(false) }
    val today = LocalDate.now()
    val week = RideTotals.of(rides.filter {
        // The week starts on Monday, and previousOrSame keeps today when today is Monday. For
        // example, on Wednesday the 10th the cutoff is Monday the 8th, and rides on the 8th count.
        !it.date.toLocalDate().isBefore(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))
    })
    // Comparing the first day of each month also compares the year, so last year's ride in the
    // same month is excluded.
    val month = RideTotals.of(rides.filter { it.date.toLocalDate().withDayOfMonth(1) == today.withDayOfMonth(1) })
    val all = RideTotals.of(rides)
    Scaffold(topBar = { TopAppBar(title = { Text(t("page.rides")) }) }) { padding ->
        editing?.let { part ->
            PartDialog(
                part,
                onSave = { _, lim, off ->
                    maintenance.update(part.copy(limit = lim, offset = off)); editing = null
                },
                onReplaced = { maintenance.replaced(part.id); editing = null },
                onDelete = { maintenance.remove(part.id); editing = null },
                onDismiss = { editing = null },
            )
        }
        if (adding) {
            PartDialog(
                null,
                onSave = { name, lim, off ->
                    maintenance.add(name, lim, settings.current.activeBikeId)
                    maintenance.parts.value.lastOrNull()?.let { added ->
                        maintenance.update(added.copy(offset = off))
                    }
                    adding = false
                },
                onReplaced = null,
                onDelete = null,
                onDismiss = { adding = false },
            )
        }
        LazyColumn(
            Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Button(onClick = onFreeRide, modifier = Modifier.fillMaxWidth()) {
                    Text(t("ride.start_text"))
                }
            }
            item { summaryCard(rides, settings.current) }
            item { calendarCard(rides, settings.current, today) }
            // Without the feature, the upsell card appears only when Features.visible allows it;
            // otherwise nothing is shown here.
            if (stats) item { advancedStats(rides, settings.current) }
            else if (Features.visible(PremiumFeature.ADVANCED_STATS, isPremium)) {
                item { premiumFeatureCard(PremiumFeature.ADVANCED_STATS, onPremium) }
            }
            item { totalsCard(week, month, all) }
            if (stats) item { Text(t("maintenance.title"), style = MaterialTheme.typography.titleMedium) }
            if (stats) {
                // Les pièces propres à un vélo n'apparaissent que pour le vélo actif.
                val shown = parts.filter { it.bikeId == null || it.bikeId == settings.current.activeBikeId }
                // The "part-" prefix keeps these keys distinct from the ride keys in the same
                // LazyColumn, which requires unique keys.
                items(shown, key = { "part-${it.id}" }) { part ->
                    val progress = part.progress(rides)
                    // Tapping a part opens the edit dialog above, because it sets editing.
                    Card(Modifier.fillMaxWidth().clickable { editing = part }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(part.name, style = MaterialTheme.typography.bodyLarge)
                            if (progress.unknown) {
                                Text(t("maintenance.unlimited"), style = MaterialTheme.typography.bodySmall)
                            } else {
                                // Both values are divided by 1000 for display, so any remainder is
                                // not shown.
                                val used = progress.used / 1000
                                val limit = progress.limit / 1000
                                Text(
                                    t("maintenance.status", used, limit),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (progress.overdue) MaterialTheme.colorScheme.error
                                    else MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }
                    }
                }
            }
            if (stats) item {
                OutlinedButton(onClick = { adding = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(t("maintenance.add"))
                }
            }
            item { Text(t("ride.list"), style = MaterialTheme.typography.titleMedium) }
            // The empty message replaces the list, and the items call below adds no rows.
            if (rides.isEmpty()) {
                item { Text(t("ride.empty"), style = MaterialTheme.typography.bodyMedium) }
            }
            items(rides, key = { it.id }) { ride ->
                Card(Modifier.fillMaxWidth().clickable { onOpen(ride.id) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(ride.name, style = MaterialTheme.typography.titleSmall)
                        Text(
                            ride.date.format(dateFormat),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            rideLine(ride.distance, ride.duration, ride.ascent),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

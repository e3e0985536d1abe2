/*
 * Builds the ride-history screens in Jetpack Compose: a dashboard that lists recorded rides with
 * totals, a month calendar and tracking of bike-part wear, plus yearly bars, goals, challenges and
 * impact figures once advanced stats are unlocked; a simpler ride list with GPX import; and a
 * detail screen for one ride. Rides and parts arrive as StateFlows from RideRepository and
 * MaintenanceStore and are collected with lifecycle awareness, so the cards recompose whenever
 * either list changes. Dialogs are driven by local flags (editing, adding, editGoal, renaming).
 * Each dialog writes back through a repository or store and then clears its flag. The detail
 * screen reads the ride once per id, exports it as GPX for sharing or a Strava upload, and turns
 * it into a Route for the elevation chart. GPX import goes through an activity-result picker that
 * keeps the caller's callback until the document picker returns.
 */
package fr.garvolin.app.ui.rides

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.t
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.premium.Features
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.rides.BikePart
import fr.garvolin.app.rides.Challenges
import fr.garvolin.app.rides.MaintenanceMath
import fr.garvolin.app.rides.MaintenanceStore
import fr.garvolin.app.rides.Ride
import fr.garvolin.app.rides.RideImpact
import fr.garvolin.app.rides.RidePoint
import fr.garvolin.app.rides.RideRecords
import fr.garvolin.app.rides.RideRepository
import fr.garvolin.app.rides.RideSummary
import fr.garvolin.app.rides.RideTotals
import fr.garvolin.app.routing.BikeType
import fr.garvolin.app.routing.Breakdown
import fr.garvolin.app.routing.GpxParser
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.Route
import fr.garvolin.app.settings.AppSettings
import fr.garvolin.app.settings.SettingsRepository
import fr.garvolin.app.strava.StravaRepository
import fr.garvolin.app.ui.formatDistance
import fr.garvolin.app.ui.formatDuration
import fr.garvolin.app.ui.formatSpeed
import fr.garvolin.app.ui.map.ElevationChart
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * A getter rather than a stored value, so each use builds a new formatter from the current
 * I18n.locale and a language change shows up on the next recomposition. The pattern gives the
 * weekday, day, month name and 24-hour time.
 */
private val dateFormat get() = DateTimeFormatter.ofPattern(
    "EEEE d MMMM · HH:mm",
    I18n.locale,
)

/**
 * Converts the epoch-millisecond start into the device's current time zone. Every day-based filter
 * below (week, month, calendar) works on this local date, not on UTC.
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
    // Both lists are StateFlows collected here. Any change in the repository or maintenance store
    // recomposes the whole dashboard, totals included.
    val rides by repo.rides.collectAsStateWithLifecycle()
    val parts by maintenance.parts.collectAsStateWithLifecycle()
    // True when ADVANCED_STATS is usable for this user. Every premium card below, and the
    // maintenance section, is gated on this single flag.
    val stats = Features.unlocked(PremiumFeature.ADVANCED_STATS, isPremium)
    // The part whose edit dialog is open, or null. Each dialog callback resets it to null, which
    // removes the dialog from composition.
    var editing by remember { mutableStateOf<BikePart?>(null) }
    var adding by remember { mutableStateOf(false) }
    val today = LocalDate.now()
    // Keeps rides dated on or after this week's Monday. For example, with today on a Wednesday the
    // 12th, previousOrSame gives Monday the 10th, so rides from the 10th onward count. If today is
    // a Monday, it is its own start.
    val week = RideTotals.of(rides.filter {
        !it.date.toLocalDate().isBefore(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))
    })
    // Comparing first-of-month dates matches year and month together, so a ride from the same
    // month of last year is excluded. This list also feeds ImpactCard.
    val monthRides = rides.filter { it.date.toLocalDate().withDayOfMonth(1) == today.withDayOfMonth(1) }
    val month = RideTotals.of(monthRides)
    val all = RideTotals.of(rides)
    Scaffold(topBar = { TopAppBar(title = { Text(t("page.rides")) }) }) { padding ->
        editing?.let { part ->
            PartDialog(
                part,
                onSave = { _, lim, off ->
                    maintenance.update(part.copy(limitKm = lim, offsetKm = off)); editing = null
                },
                onReplaced = { maintenance.replaced(part.id); editing = null },
                onDelete = { maintenance.remove(part.id); editing = null },
                onDismiss = { editing = null },
            )
        }
        // Add mode passes a null part, so the dialog shows the name field and hides the replace
        // and delete buttons.
        if (adding) {
            // The add call here takes no offset. The newly added part is taken to be the last
            // entry of the parts list, and a second update then stores the offset the user typed.
            PartDialog(
                null,
                onSave = { name, lim, off ->
                    maintenance.add(name, lim, settings.current.activeBikeId)
                    maintenance.parts.value.lastOrNull()?.let { added ->
                        maintenance.update(added.copy(offsetKm = off))
                    }
                    adding = false
                },
                onReplaced = null,
                onDelete = null,
                onDismiss = { adding = false },
            )
        }
        // One LazyColumn holds the whole dashboard, so headers, part cards and ride rows share one
        // key space.
        LazyColumn(
            Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Button(onClick = onFreeRide, modifier = Modifier.fillMaxWidth()) {
                    Text(t("ride.start_text"))
                }
            }
            item { SummaryCard(rides, settings.current) }
            item { CalendarCard(rides, settings.current, today) }
            // Three states: unlocked shows the premium cards, locked but visible shows a single
            // teaser card, and otherwise nothing is shown.
            if (stats) {
                item { YearAndGoals(rides, settings) }
                item { ChallengesCard(rides, settings) }
                item { ImpactCard(monthRides, settings) }
            } else if (Features.visible(PremiumFeature.ADVANCED_STATS, isPremium)) {
                item { PremiumFeatureCard(PremiumFeature.ADVANCED_STATS, onPremium) }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Three equal-weight cards: week, month and all-time totals, computed above
                    // from the same rides list.
                    TotalsCard(tr("Cette semaine", "This week"), week, Modifier.weight(1f))
                    TotalsCard(tr("Ce mois-ci", "This month"), month, Modifier.weight(1f))
                    TotalsCard(tr("Depuis le début", "All time"), all, Modifier.weight(1f))
                }
            }
            // The maintenance header, part cards and add button use the same stats gate, so locked
            // users see none of the maintenance section.
            if (stats) item { Text(t("maintenance.title"), style = MaterialTheme.typography.titleMedium) }
            if (stats) {
                // Les pièces propres à un vélo n'apparaissent que pour le vélo actif.
                val shown = parts.filter { it.bikeId == null || it.bikeId == settings.current.activeBikeId }
                // The "part-" prefix keeps part keys apart from the ride keys used further down.
                // LazyColumn needs every key in one list to be unique.
                items(shown, key = { "part-${it.id}" }) { part ->
                    val progress = MaintenanceMath.status(part, rides)
                    Card(Modifier.fillMaxWidth().clickable { editing = part }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(part.name, style = MaterialTheme.typography.bodyLarge)
                            // A limit of zero or below means the part is tracked without a wear
                            // limit, so no progress is shown.
                            if (part.limitKm <= 0) {
                                Text(t("maintenance.unlimited"), style = MaterialTheme.typography.bodySmall)
                            } else {
                                // Whole km for display, so any remainder is not shown.
                                val used = progress.km.toInt()
                                // dueSoon switches the status line to the theme's error colour as
                                // a warning.
                                Text(
                                    t("maintenance.status", used, part.limitKm),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (progress.dueSoon) MaterialTheme.colorScheme.error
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
            // The empty message appears below the header. The items call after it still runs and
            // adds no rows.
            if (rides.isEmpty()) {
                item { Text(t("ride.empty"), style = MaterialTheme.typography.bodyMedium) }
            }
            // Rows are keyed by ride id, so a row keeps its state when rides are added or removed
            // above it.
            items(rides, key = { it.id }) { ride -> RideRow(ride, onClick = { onOpen(ride.id) }) }
        }
    }
}

/** Une sortie de la liste : nom, date, distance · durée · dénivelé. */
@Composable
private fun RideRow(ride: RideSummary, onClick: () -> Unit) {
    // The whole card is the click target. The caller decides what opening a ride means.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(ride.name, style = MaterialTheme.typography.titleSmall)
            Text(
                ride.date.format(dateFormat),
                style = MaterialTheme.typography.bodySmall,
            )
            // The line uses moving time, not elapsed time.
            Text(
                rideLine(ride.stats.distanceMeters, ride.stats.movingSeconds, ride.stats.ascendMeters),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Distance and duration go through the shared formatters. Ascent is rounded to whole metres, so
 * 123.5 shows as 124 m.
 */
private fun rideLine(distance: Double, duration: Long, ascent: Double) =
    "${formatDistance(distance)} · ${formatDuration(duration)} · ↗ ${ascent.roundToInt()} m"

/** Bilan de toutes les sorties : nombre, distance et dénivelé cumulés. */
@Composable
private fun SummaryCard(rides: List<RideSummary>, s: AppSettings) {
    // Totals over every ride, unfiltered. This is the only figure here that passes the
    // imperialUnits setting to formatDistance.
    val all = RideTotals.of(rides)
    Card(Modifier.fillMaxWidth()) {
        // The plural suffix is added only when the count is above one, so both 0 and 1 read as
        // singular.
        Text(
            tr(
                "🚴 ${all.count} sortie${if (all.count > 1) "s" else ""} · ${formatDistance(all.distanceMeters, s.imperialUnits)} · ↗ ${all.ascendMeters.roundToInt()} m",
                "🚴 ${all.count} ride${if (all.count > 1) "s" else ""} · ${formatDistance(all.distanceMeters, s.imperialUnits)} · ↗ ${all.ascendMeters.roundToInt()} m",
            ),
            modifier = Modifier.padding(12.dp),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Calendrier du mois de [today] (semaines du lundi au dimanche), jours roulés marqués. */
@Composable
private fun CalendarCard(rides: List<RideSummary>, s: AppSettings, today: LocalDate) {
    // The first day of the month anchors both the grid and the ride-day filter.
    val first = today.withDayOfMonth(1)
    // Only rides in the same year and month as today are kept. They are reduced to day-of-month
    // numbers, so several rides on one day mark it once.
    val rideDays = rides.map { it.date.toLocalDate() }.filter { it.withDayOfMonth(1) == first }.map { it.dayOfMonth }.toSet()
    // Empty cells before the 1st, so each row starts on a Monday.
    val cells = List<Int?>(first.dayOfWeek.value - 1) { null } + (1..first.lengthOfMonth())
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(first.format(DateTimeFormatter.ofPattern("MMMM yyyy", I18n.locale)), fontWeight = FontWeight.SemiBold)
            // Cells are cut into rows of seven. The last row may be shorter, and getOrNull fills
            // its missing columns with blanks.
            for (week in cells.chunked(7)) {
                Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    for (i in 0 until 7) {
                        // day is null for blank cells. A null day is never found in rideDays, so
                        // blanks are never highlighted.
                        val day = week.getOrNull(i)
                        Text(
                            day?.toString() ?: "",
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = if (day in rideDays) FontWeight.Bold else null,
                            color = if (day in rideDays) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
    }
}

/** Carte d'invitation à une fonctionnalité Premium. */
@Composable
private fun PremiumFeatureCard(f: PremiumFeature, onClick: () -> Unit) {
    // The card and its button fire the same callback, so tapping anywhere opens the premium flow.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text("${f.emoji} ${f.title}", fontWeight = FontWeight.SemiBold)
            Text(f.description, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onClick) { Text(tr("Découvrir Premium", "See Premium")) }
        }
    }
}

@Composable
private fun ImpactCard(monthRides: List<RideSummary>, settings: SettingsRepository) {
    // Settings are collected here rather than passed in, so changing the rider's mass or bike type
    // recomputes the figures live.
    val s by settings.settings.collectAsStateWithLifecycle()
    val rider = s.rider
    // Recomputed only when the month's rides or the rider change. An e-bike is flagged to
    // RideImpact by a boolean from the bike type.
    val impact = remember(monthRides, rider) {
        RideImpact.total(monthRides, rider.totalMassKg, rider.bikeType == BikeType.EBIKE)
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                tr("🌱 Bilan du mois", "🌱 This month's impact"),
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Three equal-width tiles for CO₂, calories and fuel.
                Tile("🌱", kg(impact.co2Kg), tr("CO₂ évité", "CO₂ saved"), Modifier.weight(1f))
                Tile("🔥", impact.kcal.toString(), tr("kcal", "kcal"), Modifier.weight(1f))
                // One decimal in the app locale, so French shows a decimal comma, for example 2,5
                // L.
                Tile(
                    "⛽",
                    String.format(I18n.locale, "%.1f L", impact.fuelLiters),
                    tr("carburant", "fuel"),
                    Modifier.weight(1f),
                )
            }
            // The tree comparison appears only from half a tree-year upward, so a value of 0.3 is
            // not shown.
            if (impact.treeYears >= 0.5) {
                Text(
                    tr(
                        "≈ ce qu'absorbent ${String.format(I18n.locale, "%.1f", impact.treeYears)} arbre(s) en un an",
                        "≈ what ${String.format(I18n.locale, "%.1f", impact.treeYears)} tree(s) absorb in a year",
                    ),
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The reference text is fixed wording and is not computed from the impact values.
            Text(
                tr(
                    "Par rapport à une voiture thermique moyenne (0,2 kg de CO₂/km).",
                    "Compared with an average petrol car (0.2 kg CO₂/km).",
                ),
                modifier = Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun ChallengesCard(rides: List<RideSummary>, settings: SettingsRepository) {
    val s by settings.settings.collectAsStateWithLifecycle()
    // The card title and Challenges.forMonth both use the current month.
    val month = YearMonth.now()
    // Challenges and badges are recomputed only when the rides or the monthly goal change.
    val challenges = remember(rides, s.monthlyGoalKm) {
        Challenges.forMonth(rides, month, s.monthlyGoalKm)
    }
    val badges = remember(rides, s.monthlyGoalKm) {
        Challenges.badges(rides, s.monthlyGoalKm)
    }
    // Whether the badge list shows every badge or only the first four
    var showAll by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("🎯 Défis de ", "🎯 Challenges for ") +
                        month.format(DateTimeFormatter.ofPattern("MMMM", I18n.locale)),
                    modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                )
                // For example, 2 done out of 3 challenges reads "2 / 3".
                Text("${challenges.count { it.done }} / ${challenges.size}",
                    style = MaterialTheme.typography.bodySmall)
            }
            for (c in challenges) {
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A done challenge swaps its kind emoji for a check mark.
                    Text(if (c.done) "✅" else c.kind.emoji, modifier = Modifier.padding(end = 8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(c.title, modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium)
                            Text(c.status, style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold)
                        }
                        // The lambda form reads progress at draw time. The indicator takes
                        // c.progress as given.
                        LinearProgressIndicator(
                            progress = { c.progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
                        )
                    }
                }
            }
            // With no badges, an invitation replaces the count. In French, "gagné" follows the
            // same plural rule as "badge".
            Text(
                if (badges.isEmpty()) tr("🏅 Réussissez un défi pour gagner votre premier badge.",
                                        "🏅 Complete a challenge to earn your first badge.")
                else tr("🏅 ${badges.size} badge${if (badges.size > 1) "s" else ""} gagné${if (badges.size > 1) "s" else ""}",
                        "🏅 ${badges.size} badge${if (badges.size > 1) "s" else ""} earned"),
                modifier = Modifier.padding(top = 12.dp), fontWeight = FontWeight.SemiBold,
            )
            // Collapsed, only the first four badges are shown, in the order Challenges.badges
            // returns them.
            for (b in (if (showAll) badges else badges.take(4))) {
                Row(verticalAlignment = Alignment.Top) {
                    Text("${b.challenge.kind.emoji} ${b.challenge.title}", modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall)
                    Text(b.monthLabel, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The toggle appears only when there is something hidden, that is, from five badges
            // upward.
            if (badges.size > 4) {
                TextButton(onClick = { showAll = !showAll }) {
                    Text(if (showAll) tr("Moins de badges", "Fewer badges")
                         else tr("Tous les badges (${badges.size})", "All ${badges.size} badges"))
                }
            }
        }
    }
}

@Composable
private fun YearAndGoals(rides: List<RideSummary>, settings: SettingsRepository) {
    // Settings are collected here, so a saved goal updates the card without the caller passing new
    // values.
    val s by settings.settings.collectAsStateWithLifecycle()
    val today = LocalDate.now()
    // Year totals and records are recomputed only when rides change. Month km and the week streak
    // are recomputed on every recomposition.
    val year = remember(rides) { RideRecords.year(rides, today.year) }
    val records = remember(rides) { RideRecords.records(rides) }
    val monthKm = RideRecords.monthKm(rides, today)
    val streak = RideRecords.weekStreak(rides, today)
    // Shows the goal dialog. The card below still renders while it is open.
    var editGoal by remember { mutableStateOf(false) }

    if (editGoal) {
        // A goal of 0 means none is set, so the field starts empty rather than showing "0".
        var value by remember { mutableStateOf(s.monthlyGoalKm.takeIf { it > 0 }?.toString() ?: "") }
        // Input is kept to digits and at most five characters, so the largest goal is 99999 km.
        // Saving an empty field stores 0, which clears the goal.
        AlertDialog(
            onDismissRequest = { editGoal = false },
            title = { Text(tr("Objectif mensuel", "Monthly goal")) },
            text = {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it.filter(Char::isDigit).take(5) },
                    label = { Text(tr("Objectif (km / mois)", "Goal (km / month)")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    settings.update { it.copy(monthlyGoalKm = value.toIntOrNull() ?: 0) }
                    editGoal = false
                }) { Text(tr("Enregistrer", "Save")) }
            },
            dismissButton = { TextButton(onClick = { editGoal = false }) { Text(tr("Annuler", "Cancel")) } },
        )
    }

    // The card shows, in order: year header, monthly bars, goal row, streak and records.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text(
                    tr("Bilan ${year.year}", "${year.year} summary"),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                // Metres are converted to whole kilometres. For example, 1 234 567 m shows as 1235
                // km.
                Text(
                    tr(
                        "${(year.totals.distanceMeters / 1000).roundToInt()} km · ${year.totals.count} sorties",
                        "${(year.totals.distanceMeters / 1000).roundToInt()} km · ${year.totals.count} rides",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Barres des 12 mois (le mois courant en couleur).
            val max = year.kmByMonth.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
            // Past and future months use the primary colour at 35% alpha, so the current month
            // stands out.
            val primary = MaterialTheme.colorScheme.primary
            val muted = primary.copy(alpha = 0.35f)
            // Each of the 12 slots takes a twelfth of the width. A bar fills the middle 70% of its
            // slot, with a 15% gap on each side.
            Canvas(Modifier.fillMaxWidth().height(64.dp).padding(top = 8.dp)) {
                val barW = size.width / 12f
                year.kmByMonth.forEachIndexed { i, km ->
                    val h = (km / max * size.height).toFloat()
                    // i is zero-based and monthValue is one-based, hence i + 1. Bars are drawn
                    // upward from the bottom edge.
                    drawRect(
                        color = if (i + 1 == today.monthValue) primary else muted,
                        topLeft = Offset(i * barW + barW * 0.15f, size.height - h),
                        size = Size(barW * 0.7f, h),
                    )
                }
            }
            // Month initials spaced out to roughly line up under the bars.
            Text(
                "J  F  M  A  M  J  J  A  S  O  N  D",
                style = MaterialTheme.typography.labelSmall,
                letterSpacing = 3.sp,
            )

            // Objectif mensuel.
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // With a goal, progress is shown as km done out of the goal. Without one, only
                    // the month's km is shown.
                    if (s.monthlyGoalKm > 0) {
                        Text(
                            tr(
                                "Objectif du mois : ${monthKm.roundToInt()} / ${s.monthlyGoalKm} km",
                                "This month's goal: ${monthKm.roundToInt()} / ${s.monthlyGoalKm} km",
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The ratio is clamped, so going past the goal shows a full bar. For
                        // example, 150 of 100 km gives 1.0 rather than 1.5.
                        LinearProgressIndicator(
                            progress = { (monthKm / s.monthlyGoalKm).toFloat().coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        )
                    } else {
                        Text(
                            tr("Ce mois-ci : ${monthKm.roundToInt()} km",
                                "This month: ${monthKm.roundToInt()} km"),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // The same button sets or edits the goal. Only its label depends on whether a goal
                // exists.
                TextButton(onClick = { editGoal = true }) {
                    Text(if (s.monthlyGoalKm > 0) tr("Modifier", "Edit") else tr("Fixer un objectif", "Set a goal"))
                }
            }

            // A streak of zero hides the line entirely.
            if (streak > 0) {
                Text(
                    tr(
                        "🔥 $streak semaine${if (streak > 1) "s" else ""} d'affilée avec au moins une sortie",
                        "🔥 $streak week${if (streak > 1) "s" else ""} in a row with at least one ride",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The records heading and rows appear only when RideRecords returns at least one
            // entry.
            if (records.isNotEmpty()) {
                Text(
                    tr("🏆 Records", "🏆 Records"),
                    modifier = Modifier.padding(top = 10.dp),
                    fontWeight = FontWeight.SemiBold,
                )
                records.forEach { r ->
                    Row {
                        Text(r.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        Text(r.value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

// Dialog that lets the user name a bike part, set its limit and offset,
// and save, replace, delete or dismiss it.
@Composable
private fun PartDialog(
    part: BikePart?,
    onSave: (name: String, limitKm: Int, offsetKm: Double) -> Unit,
    onReplaced: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The fields start from the part being edited, or from blank name, 3000 km and 0 km when
    // adding. The offset is rounded to whole km because the field accepts digits only.
    var name by remember { mutableStateOf(part?.name ?: "") }
    var limit by remember { mutableStateOf(part?.limitKm?.toString() ?: "3000") }
    var offset by remember { mutableStateOf(part?.offsetKm?.roundToInt()?.toString() ?: "0") }
    // In edit mode the title is the part's name and the name field is hidden. The name passed to
    // onSave is then the existing one, and the edit caller ignores it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (part == null) tr("Suivre une pièce", "Track a part") else part.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only a new part can be named. Existing parts keep their name.
                if (part == null) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(tr("Nom", "Name")) }, singleLine = true)
                }
                // Non-digit characters are dropped as typed, so the limit can only be a whole
                // number of kilometres.
                OutlinedTextField(value = limit, onValueChange = { limit = it.filter { c -> c.isDigit() } }, label = { Text(tr("Limite (km)", "Limit (km)")) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                // The same digit-only filter applies to the offset, so fractional km cannot be
                // entered.
                OutlinedTextField(value = offset, onValueChange = { offset = it.filter { c -> c.isDigit() } }, label = { Text(tr("Km déjà roulés avec cette pièce", "Km already on this part")) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                // Replace and delete are shown only when the caller supplies a handler. Add mode
                // passes null for both.
                if (onReplaced != null) TextButton(onClick = onReplaced) { Text(tr("Pièce remplacée", "Part replaced")) }
                if (onDelete != null) TextButton(onClick = onDelete) { Text(tr("Supprimer", "Delete"), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(name.ifBlank { part?.name ?: tr("Pièce", "Part") }, limit.toIntOrNull() ?: 3000, offset.toDoubleOrNull() ?: 0.0) }) { Text(tr("Enregistrer", "Save")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Annuler", "Cancel")) } },
    )
}

@Composable
private fun TotalsCard(title: String, totals: RideTotals, modifier: Modifier) {
    // The caller's modifier carries the row weight, so the three cards share the width equally.
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(title, style = MaterialTheme.typography.labelSmall)
            // Distance is formatted without passing a units setting, unlike SummaryCard.
            Text(formatDistance(totals.distanceMeters), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                tr("${totals.count} sortie${if (totals.count > 1) "s" else ""}", "${totals.count} ride${if (totals.count > 1) "s" else ""}"),
                style = MaterialTheme.typography.labelSmall
            )
            Text(formatDuration(totals.movingSeconds), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * A simpler ride list with a back button and GPX import, separate from the dashboard overload
 * above.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RidesScreen(repo: RideRepository, onOpenRide: (String) -> Unit, onBack: () -> Unit) {
    @Suppress("DEPRECATION") val rides by repo.rides.collectAsStateWithLifecycle()
    // The picker must be remembered here, in composition, because the activity-result launcher can
    // only be registered from a composable.
    val importer = rememberRouteImportPicker()
    val scope = rememberCoroutineScope()
    // Shows the outcome of the last import. It is cleared at the start of each pick, and a
    // cancelled pick leaves it empty.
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
            // The result callback runs in a coroutine tied to this screen. On success the imported
            // route is saved as a new ride, the ride is opened at once, and the confirmation
            // message is set.
            Button(
                onClick = {
                    importMessage = null
                    importer.pick { result ->
                        scope.launch {
                            // Both a parse failure and an unreadable file arrive as a failed
                            // Result, so both show the same "invalid file" message.
                            importMessage = when (val imported = result.getOrNull()) {
                                null -> tr("Import impossible : fichier invalide.", "Couldn't import that file.")
                                else -> {
                                    // The route and the track points come from the same GPX
                                    // points. The route is the bare coordinates, and the track
                                    // points add elevations.
                                    val ride = repo.save(
                                        name = tr("Parcours importé", "Imported route"),
                                        route = imported.routePoints,
                                        trackPoints = imported.points,
                                    )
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
            // With no rides, the explanatory text scrolls on its own instead of the list being
            // shown.
            if (rides.isEmpty()) {
                Text(
                    tr(
                        "Aucune sortie pour l'instant. Démarrez un parcours sur la carte : enregistrement démarré automatiquement, et la sortie est conservée une fois le parcours arrêté.",
                        "No rides yet. Start a route on the map: recording starts automatically, and the ride is saved once you reach the end.",
                    ),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            } else {
                // Keyed by ride id, as in the dashboard.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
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
    // The ride is read once per id and not observed. Later changes in the repository do not
    // refresh this screen, so the rename below updates name separately.
    val ride = remember(id) { repo.get(id) }
    val athlete by strava.athlete.collectAsStateWithLifecycle()
    var stravaStatus by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The name is kept apart from the ride read above, so a rename shows at once.
    var name by remember(id) { mutableStateOf(ride?.name) }
    var renaming by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name ?: tr("Sortie", "Ride")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = tr("Retour", "Back"))
                    }
                },
                actions = {
                    if (ride != null) IconButton(onClick = { renaming = true }) {
                        Icon(Icons.Filled.Edit, contentDescription = tr("Renommer", "Rename"))
                    }
                },
            )
        },
    ) { padding ->
        if (ride == null) {
            Text(tr("Sortie introuvable.", "Ride not found."), modifier = Modifier.padding(padding).padding(16.dp))
            // Leaves the Scaffold content early. Nothing below runs for a missing ride.
            return@Scaffold
        }
        if (renaming) {
            // The field starts from the latest name, so a second rename begins from the first
            // one's result.
            var value by remember { mutableStateOf(name ?: ride.name) }
            AlertDialog(
                onDismissRequest = { renaming = false },
                title = { Text(tr("Renommer la sortie", "Rename ride")) },
                text = { OutlinedTextField(value = value, onValueChange = { value = it }, singleLine = true) },
                confirmButton = {
                    TextButton(onClick = {
                        // A blank name keeps the current one.
                        if (value.isNotBlank()) { repo.rename(ride.id, value.trim()); name = value.trim() }
                        renaming = false
                    }) { Text(tr("Enregistrer", "Save")) }
                },
                dismissButton = { TextButton(onClick = { renaming = false }) { Text(tr("Annuler", "Cancel")) } },
            )
        }
        // The ride's stored stats feed the two rows below.
        val s = ride.stats
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The same date format and local-zone conversion as the list rows.
            Text(
                Instant.ofEpochMilli(ride.startedAt).atZone(ZoneId.systemDefault()).format(dateFormat),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Two rows of three stats. The first uses moving time and speed, the second adds max
            // speed, climbing and elapsed time.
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
            // Null when the ride lacks enough points or any elevation, and the elevation chart is
            // then skipped.
            val route = asRoute(ride)
            if (route != null) {
                ElevationChart(route = route, modifier = Modifier.padding(top = 16.dp))
            }
            // If exportGpx returns null, the click does nothing. Otherwise the file goes through
            // FileProvider, whose authority string must match the provider declared in the app
            // manifest.
            Button(
                onClick = {
                    val file = repo.exportGpx(ride.id) ?: return@Button
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "application/gpx+xml"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, ride.name)
                        // Without this flag the receiving app could not read the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(share, tr("Exporter la sortie (GPX)", "Export ride (GPX)")))
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { Text(tr("Exporter en GPX", "Export GPX")) }
            // Three cases: Strava not configured shows a message, no linked athlete opens the
            // consent page in a browser, and a linked athlete starts an upload.
            OutlinedButton(
                onClick = {
                    if (!strava.isConfigured) {
                        stravaStatus = tr(
                            "Strava n'est pas configuré dans cette version (identifiants d'API manquants).",
                            "Strava isn't configured in this version (missing API credentials).",
                        )
                    } else if (athlete == null) {
                        // Not linked yet: open the Strava consent page.
                        context.startActivity(Intent(Intent.ACTION_VIEW, strava.authorizeUri()))
                    } else {
                        stravaStatus = tr("Envoi en cours…", "Uploading…")
                        // The status starts as "Uploading…" and is replaced by whatever uploadRide
                        // reports when it finishes.
                        scope.launch { uploadRide(repo, ride, strava) { stravaStatus = it } }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { StravaButtonLabel(athlete) }
            stravaStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Passes the full ride to the caller, which decides how it reopens in the planner.
            OutlinedButton(
                onClick = { onRideAgain(ride) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(tr("Refaire cette sortie (éditer dans le planificateur)", "Ride again (edit in planner)")) }
            // Deletes first and then navigates back, so the screen never renders a deleted ride.
            TextButton(
                onClick = {
                    repo.delete(ride.id)
                    onBack()
                },
            ) { Text(tr("Supprimer de l'historique", "Delete from history"), color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** Libellé du bouton Strava : connexion, ou envoi vers le compte lié. */
@Composable
private fun StravaButtonLabel(athlete: String?) {
    // The label reflects the linked athlete, matching the button's three-way click logic.
    Text(
        if (athlete == null) tr("Connecter Strava", "Connect Strava")
        else tr("Envoyer sur Strava ($athlete)", "Upload to Strava ($athlete)"),
    )
}

/** Exporte la sortie en GPX et l'envoie sur Strava ; le résultat est rapporté par [onStatus]. */
private suspend fun uploadRide(repo: RideRepository, ride: Ride, strava: StravaRepository, onStatus: (String) -> Unit) {
    // A missing export reports "not found" and stops. The return hands back the Unit from
    // onStatus.
    val gpx = repo.exportGpx(ride.id)
        ?: return onStatus(tr("Sortie introuvable.", "Ride not found."))
    // The user sees the message carried by the upload result, success or failure alike.
    onStatus(strava.upload(gpx, ride.name, ride.id).message)
}

/** Sélecteur de fichier GPX : [pick] ouvre le sélecteur et rend la trace lue (ou l'échec). */
private class RouteImportPicker(val pick: (onResult: (Result<ImportedRoute>) -> Unit) -> Unit)

/** Trace importée : ses points ([routePoints]) et les mêmes en points de sortie, altitudes comprises. */
private class ImportedRoute(val routePoints: List<LatLon>, val points: List<RidePoint>)

/**
 * Wraps an OpenDocument launcher so callers can pass a per-pick callback, which the launcher API
 * itself does not take.
 */
@Composable
private fun rememberRouteImportPicker(): RouteImportPicker {
    val context = LocalContext.current
    /**
     * A one-slot array holds the callback of the pick in progress. It survives recomposition
     * through remember, and a new pick overwrites it.
     */
    val pending = remember { arrayOfNulls<(Result<ImportedRoute>) -> Unit>(1) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val onResult = pending[0] ?: return@rememberLauncherForActivityResult
        pending[0] = null
        // A cancelled pick gives no uri and no result.
        if (uri == null) return@rememberLauncherForActivityResult
        // Every exception while reading or parsing, including a null stream hitting !!, becomes a
        // failed Result instead of escaping.
        onResult(runCatching {
            val track = context.contentResolver.openInputStream(uri)!!.use { GpxParser.parse(it) }
            val now = System.currentTimeMillis()
            // Each point gets the same import-time timestamp and a null last field. Elevations are
            // copied by index when the GPX has them, otherwise they stay null.
            ImportedRoute(track.points, track.points.mapIndexed { i, p -> RidePoint(p.lat, p.lon, track.elevations?.get(i), now, null) })
        })
    }
    return remember(launcher) { RouteImportPicker { onResult -> pending[0] = onResult; launcher.launch(arrayOf("*/*")) } }
}

/**
 * Turns a recorded ride into a Route. Returns null when the ride has fewer
 * than two points or any point lacks an elevation.
 */
private fun asRoute(ride: Ride): Route? {
    // Example: a ride with one point, or one with five points where one has no elevation, returns
    // null.
    if (ride.points.size < 2 || ride.points.any { it.ele == null }) return null
    // An unknown stored profile name falls back to CYCLEWAY.
    val profile = runCatching { RideProfile.valueOf(ride.profile) }
        .getOrDefault(RideProfile.CYCLEWAY)
    // Positions and elevations come from the same point list, so both have the same length. The
    // check above ensures every ele is non-null here. Distance, duration and ascent come from the
    // stored stats.
    return Route(
        ride.points.map { it.position },
        ride.points.map { it.ele!! },
        emptyList(),
        ride.stats.distanceMeters,
        ride.stats.movingSeconds.toDouble(),
        ride.stats.ascendMeters,
        0.0,
        Breakdown(emptyMap()),
        Breakdown(emptyMap()),
        profile,
    )
}

/**
 * A label over a larger bold value, used for each figure on the detail screen.
 */
@Composable
private fun Stat(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall)
        Text(value, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
    }
}

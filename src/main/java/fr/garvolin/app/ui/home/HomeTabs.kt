/*
 * Draws two home tabs, each building its screen from the parameters it receives and passing every
 * user action up through a callback. LoopsTab keeps three pieces of local UI state (distance,
 * starting direction and ride profile) and passes them to onPropose only when the create button is
 * pressed. It then lists the saved routes, each with its own action menu. MoreTab builds a list of
 * shortcut rows, showing or hiding some of them through the visible and unlocked predicates, and
 * draws each row with the private Entry helper. All user-facing text goes through tr with a French
 * and an English string.
 */
package fr.garvolin.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PedalBike
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.premium.Features
import fr.garvolin.app.premium.LoopQuota
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.SavedRoute
import fr.garvolin.app.ui.map.LoopSettings
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * Onglet « Boucles » : réglages de la boucle (distance, direction, profil), bouton de création,
 * boucles gratuites restantes du mois, accès au voyage en étapes, puis liste des itinéraires
 * enregistrés avec leur menu d'actions.
 */
@Composable
fun LoopsTab(
    isPremium: Boolean,
    /** Boucles restantes ce mois-ci ; aucun décompte affiché si null. */
    loopsLeft: Int?,
    /** Profil sélectionné à l'ouverture de l'onglet. */
    initialProfile: RideProfile,
    /** Itinéraires enregistrés, listés en bas de l'onglet. */
    saved: List<SavedRoute>,
    startLabel: String,
    onPickStart: () -> Unit,
    onPropose: (LoopSettings, RideProfile) -> Unit,
    onShareLink: ((SavedRoute) -> Unit)?,
    onInvite: (SavedRoute) -> Unit,
    /** Voyage en étapes ; bouton masqué si null. */
    onTrip: (() -> Unit)? = null,
    /** Ouverture d'un itinéraire enregistré (toucher sa ligne). */
    onOpenSaved: (SavedRoute) -> Unit,
    onShareSaved: (SavedRoute) -> Unit,
    onDeleteSaved: (SavedRoute) -> Unit,
) {
    // The distance starts at 30 km, and remember keeps it across recompositions of this tab.
    var km by remember { mutableFloatStateOf(30f) }
    // null = proposer plusieurs directions ; sinon une boucle dans la direction choisie.
    val directions = listOf(null to tr("🎲 3 idées", "🎲 3 ideas"), 0 to tr("Nord", "North"), 90 to tr("Est", "East"), 180 to tr("Sud", "South"), 270 to tr("Ouest", "West"))
    // The null direction matches the "3 ideas" chip, so that chip is the one selected on first
    // display.
    var direction by remember { mutableStateOf<Int?>(null) }
    // remember has no key here, so initialProfile is read only on first composition, and a later
    // change from the caller does not reset the selected chip.
    var profile by remember { mutableStateOf(initialProfile) }

    // The saved routes are drawn inside this scrolling Column rather than a lazy list, so every
    // saved route is composed at once.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
    Text(tr("Créer une boucle", "Create a loop"), fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Text(
        tr("Une sortie qui part du point de départ et y revient, selon la distance et le type de chemin choisis.", "A ride that starts and ends at the starting point, based on the distance and type of path you choose."),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(24.dp))

    // The whole row is tappable, not just "Change". Giving the label weight(1f) and a single line
    // truncates a long start label while keeping the "Change ▾" text visible.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPickStart).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tr("Départ : ", "Start: "), fontWeight = FontWeight.SemiBold)
        Text(startLabel, Modifier.weight(1f), maxLines = 1)
        Text(tr("Changer ▾", "Change ▾"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
    }

    // Shows the rounded value, which is the same number that is sent in LoopSettings.
    Text(tr("Distance : environ ${km.roundToInt()} km", "Distance: about ${km.roundToInt()} km"), fontWeight = FontWeight.SemiBold)
    // Snaps the slider to multiples of 5 km by dividing by 5, rounding and multiplying back. For
    // example, 32.4 becomes 6.48, then 6, then 30, while 33 becomes 6.6, then 7, then 35. The
    // result is never below 5.
    Slider(value = km, onValueChange = { km = ((it / 5).roundToInt() * 5f).coerceAtLeast(5f) }, valueRange = 5f..150f)

    Text(tr("Direction de départ", "Starting direction"), fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is selected by comparing its Int? value with direction. Tapping the chip that is
        // already selected leaves it selected, because there is no way to toggle back to nothing.
        directions.forEach { (dir, label) -> FilterChip(selected = direction == dir, onClick = { direction = dir }, label = { Text(label) }) }
    }

    Text(tr("Type de chemin", "Type of path"), fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Shows one chip per RideProfile entry, in declaration order, labelled with the profile's
        // emoji and label.
        RideProfile.entries.forEach { p ->
            FilterChip(selected = profile == p, onClick = { profile = p }, label = { Text("${p.emoji} ${p.label}") })
        }
    }

    Spacer(Modifier.height(28.dp))
    // The settings are read at click time, so the callback gets the current rounded distance, the
    // chosen direction (null for several ideas) and the chosen profile.
    Button(
        onClick = { onPropose(LoopSettings(km.roundToInt(), direction), profile) },
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { Text(tr("🎲 Créer la boucle", "🎲 Create the loop")) }
    // The quota line appears only when loopsLeft is not null. The next reset date is computed from
    // today's date on each recomposition and formatted for the current locale, with the day first
    // in French and the month first in English.
    loopsLeft?.let { left ->
        val next = LoopQuota.nextReset(LocalDate.now())
            .format(DateTimeFormatter.ofPattern(tr("d MMMM", "MMMM d"), I18n.locale))
        // A count of zero gives an error-coloured message naming Features.freeLoops and the reset
        // date. Otherwise the plural "s" is added only when more than one loop is left, so 1 gives
        // "1 free loop" and 3 gives "3 free loops".
        Text(
            if (left == 0) tr("🎉 Vous avez profité de vos ${Features.freeLoops} boucles du mois. Prochaines boucles le $next ; vos itinéraires enregistrés restent disponibles.", "🎉 You've enjoyed your ${Features.freeLoops} loops this month. More loops on $next; your saved routes are still available.")
            else tr(
                "🔁 $left boucle${if (left > 1) "s" else ""} gratuite${if (left > 1) "s" else ""} restante${if (left > 1) "s" else ""} ce mois-ci (décomptée au démarrage ou à l'enregistrement)",
                "🔁 $left free loop${if (left > 1) "s" else ""} left this month (counted when you start or save one)",
            ),
            modifier = Modifier.padding(top = 8.dp),
            color = if (left == 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Text(
        tr("Les boucles s'affichent sur la carte : choisissez-en une, puis « Démarrer ».", "Loops appear on the map: pick one, then tap “Start”."),
        modifier = Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // The button exists only when onTrip is provided. The star suffix is added when TRIP_PLANNER
    // is not unlocked for isPremium, but the button calls onTrip either way.
    onTrip?.let {
        OutlinedButton(onClick = it, modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
            Text(tr("🧳 Préparer un voyage en étapes", "🧳 Plan a multi-day trip") + if (Features.unlocked(PremiumFeature.TRIP_PLANNER, isPremium)) "" else " · ⭐")
        }
    }

    HorizontalDivider(Modifier.padding(vertical = 20.dp))
    Text(tr("Mes itinéraires", "My routes"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
    // This shows a hint when there are no saved routes, in which case the loop below draws
    // nothing.
    if (saved.isEmpty()) {
        Text(
            tr("Enregistrez un trajet ou une boucle avec 💾 pour le retrouver ici et le refaire à l'identique.", "Save a route or loop with 💾 to find it here and ride it again exactly."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Each row gets its own menu flag, so opening one route's menu leaves the others closed.
    saved.forEach { r ->
        // Ouverture du menu d'actions propre à chaque itinéraire.
        var menu by remember { mutableStateOf(false) }
        // Distance is shown in kilometres with one decimal, so 12345 m gives "12.3". Because
        // String.format uses the default locale, the decimal separator follows the device. The
        // climb is rounded to whole metres. A loop gets the 🔁 icon and a one-way route gets 🚩.
        ListItem(
            headlineContent = { Text(r.name, maxLines = 1) },
            modifier = Modifier.clickable { onOpenSaved(r) },
            supportingContent = {
                Text("%.1f".format(r.distanceMeters / 1000) + " km · ↗ ${r.ascendMeters.roundToInt()} m · ${r.rideProfile.emoji} ${r.rideProfile.label}")
            },
            leadingContent = { Text(if (r.isLoop) "🔁" else "🚩", fontSize = 20.sp) },
            trailingContent = {
                Box {
                    // The icon has no content description, so accessibility services will not
                    // announce it on its own.
                    IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, contentDescription = null) }
                    // Every item below closes the menu first and then calls its callback with this
                    // row's route.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = { Text(tr("Inviter à rouler", "Invite to ride")) }, onClick = { menu = false; onInvite(r) })
                        // The "Share link" item is added only when a share-link handler is
                        // supplied.
                        onShareLink?.let { share ->
                            DropdownMenuItem(text = { Text(tr("Partager le lien", "Share link")) }, onClick = { menu = false; share(r) })
                        }
                        DropdownMenuItem(text = { Text(tr("Partager", "Share")) }, onClick = { menu = false; onShareSaved(r) })
                        DropdownMenuItem(text = { Text(tr("Supprimer", "Delete")) }, onClick = { menu = false; onDeleteSaved(r) })
                    }
                }
            },
        )
    }
    }
}

/** Onglet « Plus » : accès regroupés vers les réglages, l'offre et l'aide. */
@Composable
fun MoreTab(
    isPremium: Boolean,
    visible: (PremiumFeature) -> Boolean,
    unlocked: (PremiumFeature) -> Boolean,
    showPremium: Boolean,
    onRedeem: () -> Unit,
    onOffline: () -> Unit,
    onImportGpx: () -> Unit,
    onSettings: () -> Unit,
    onPremium: () -> Unit,
    onParkBike: () -> Unit,
    onAntiTheft: () -> Unit,
    onSensors: () -> Unit,
    onAbout: () -> Unit,
    onGroup: () -> Unit,
    onDebug: (() -> Unit)?,
) {
    // The rows appear in a fixed order, and the whole column scrolls vertically under the status
    // bar.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Text(tr("Plus", "More"), modifier = Modifier.padding(16.dp), fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // visible decides whether a feature row exists, and unlocked only changes its subtitle to
        // "⭐ Premium". A locked row keeps the same onClick, so the callback is called whether or
        // not the feature is unlocked. The same pattern is used for sensors and group riding
        // below.
        if (visible(PremiumFeature.OFFLINE_MAPS)) {
            Entry(Icons.Filled.CloudDownload, tr("Cartes et itinéraires hors ligne", "Offline maps and routing"), if (unlocked(PremiumFeature.OFFLINE_MAPS)) tr("Télécharger vos régions", "Download your regions") else "⭐ Premium", onOffline)
        }
        Entry(Icons.Filled.FileOpen, tr("Importer une trace GPX", "Import a GPX track"), tr("Suivre une trace de club, Komoot…", "Follow a club track, Komoot…"), onImportGpx)
        Entry(Icons.Filled.PedalBike, tr("Mon vélo est garé ici", "My bike is parked here"), tr("Pour le retrouver plus tard", "To find it later"), onParkBike)
        Entry(Icons.Filled.Lock, tr("Alarme antivol", "Anti-theft alarm"), tr("Sirène si le vélo garé est déplacé", "Siren if your parked bike is moved"), onAntiTheft)
        if (visible(PremiumFeature.SENSORS)) Entry(Icons.Filled.Bluetooth, tr("Capteurs Bluetooth", "Bluetooth sensors"), if (unlocked(PremiumFeature.SENSORS)) tr("Cardio, cadence, puissance", "Heart rate, cadence, power") else "⭐ Premium", onSensors)
        if (visible(PremiumFeature.LIVE_SHARING)) Entry(Icons.Filled.Groups, tr("Rouler en groupe", "Group ride"), if (unlocked(PremiumFeature.LIVE_SHARING)) tr("Créer ou rejoindre un groupe", "Create or join a group") else "⭐ Premium", onGroup)
        Entry(Icons.Filled.Settings, tr("Réglages", "Settings"), tr("Vélo, voix, unités, batterie, météo", "Bike, voice, units, battery, weather"), onSettings)
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        // The Premium row appears only when showPremium is true, and its subtitle depends on
        // whether the subscription is active.
        if (showPremium) Entry(Icons.Filled.WorkspacePremium, "GarvoLin Premium", if (isPremium) tr("Abonnement actif", "Subscription active") else tr("Hors ligne, boucles, historique…", "Offline, loops, history…"), onPremium)
        // The redeem-code row is always shown, whatever the premium state.
        Entry(Icons.Filled.Redeem, tr("J'ai un code", "I have a code"), tr("Accès Premium offert (club, testeurs…)", "Free Premium access (club, testers…)"), onRedeem)
        Entry(Icons.Filled.Info, tr("À propos", "About"), tr("Confidentialité, licences", "Privacy, licences"), onAbout)
        // The debug row appears only when a handler is given. The null check lets onDebug be
        // passed as a non-null lambda.
        if (onDebug != null) Entry(Icons.Filled.BugReport, "Debug", tr("Journaux, configuration", "Logs, configuration"), onDebug)
    }
}

/**
 * Draws one clickable list row with a leading icon and a trailing chevron. Both icons are
 * decorative and have no content description. The whole row, not just the chevron, triggers
 * onClick.
 */
@Composable
private fun Entry(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = { Icon(Icons.Filled.ChevronRight, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/*
 * A Compose dialog holds the ride day, start time, meeting place, note and calendar choice in
 * remembered state, and send() turns them into a share intent. That intent carries the text built
 * by Invite.message with the route's exported GPX attached through a FileProvider URI. When the
 * calendar box is ticked, an insert-event intent is started together with the share chooser. If
 * that start fails, only the chooser is started, and the dialog is closed after either path.
 * nextWeekend supplies the default day.
 */
package fr.garvolin.app.ui.map

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import fr.garvolin.app.GarvoLinApp
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.Invite
import fr.garvolin.app.routing.SavedRoute
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Partager un tracé comme une invitation à une sortie : jour,
 * heure et lieu de rendez-vous se choisissent dans le dialogue
 * et s'écrivent sous forme de message prêt à envoyer, avec le
 * GPX du tracé joint.
 *
 * En option, l'événement est aussi ajouté à l'agenda.
 */
@Composable
internal fun InviteDialog(
    route: SavedRoute,
    exportGpx: (SavedRoute) -> File,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val today = remember { LocalDate.now() }
    // The default is the first Saturday or Sunday after today. On a Saturday that is the next day,
    // Sunday, and on a Sunday it is the following Saturday, so it always falls inside the fourteen
    // day chips.
    var day by remember { mutableStateOf(nextWeekend(today)) }
    var time by remember { mutableStateOf(LocalTime.of(9, 0)) }
    // The place falls back to the start's name, then to the destination name for loop routes, then
    // to an empty string; an empty string is replaced by the "at the start" text only when
    // sending.
    var place by remember { mutableStateOf(route.start?.name ?: (if (route.isLoop) route.destination.name else null) ?: "") }
    var note by remember { mutableStateOf("") }
    var calendar by remember { mutableStateOf(true) }
    val dayFmt = remember { DateTimeFormatter.ofPattern("EEE d", I18n.locale) }

    fun send() {
        val at = LocalDateTime.of(day, time)
        // A place made only of spaces counts as blank too, so the message and the calendar
        // location never carry an empty meeting point.
        val meeting = place.ifBlank { tr("au départ", "at the start") }
        val text = Invite.message(route, at, meeting, note)

        // Le GPX du tracé est joint au message via le FileProvider.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", exportGpx(route))
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/gpx+xml"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // ClipData : transmet la permission de lecture de l'URI à
        // l'application choisie.
        intent.clipData = ClipData.newRawUri("", uri)
        val chooser = Intent.createChooser(intent, tr("Envoyer l'invitation", "Send invitation"))
        (context.applicationContext as? GarvoLinApp)?.container?.analytics?.event("invite_sent")

        if (calendar) {
            // L'événement dure au moins une heure.
            val startMs = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // The route duration is turned into milliseconds and raised to one hour at least. A
            // 45-minute route gives 2,700,000 ms, which becomes 3,600,000, while a 2.5-hour route
            // keeps its 9,000,000.
            val durationMs = (route.durationSeconds * 1000).toLong().coerceAtLeast(3_600_000L)
            val addEvent = Intent(Intent.ACTION_INSERT).apply {
                data = CalendarContract.Events.CONTENT_URI
                putExtra(CalendarContract.Events.TITLE, tr("🚴 Sortie vélo : ${route.name}", "🚴 Bike ride: ${route.name}"))
                putExtra(CalendarContract.Events.EVENT_LOCATION, meeting)
                putExtra(CalendarContract.Events.DESCRIPTION, text)
                putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMs)
                putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startMs + durationMs)
            }
            // Si l'agenda ne peut pas s'ouvrir, le partage seul suffit.
            if (runCatching { context.startActivities(arrayOf(addEvent, chooser)) }.isFailure) {
                context.startActivity(chooser)
            }
        } else {
            context.startActivity(chooser)
        }
        // The dialog closes as soon as the activities are launched, whether or not the user
        // actually shares or saves the event.
        onDismiss()
    }

    // Dismissing by tapping outside or by Cancel sends nothing and adds no event.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = ::send) { Text(tr("Envoyer", "Send")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Annuler", "Cancel")) } },
        title = { Text("🚴 " + tr("Inviter à la sortie", "Invite to ride")) },
        text = {
            Column {
                Text(route.name, fontWeight = FontWeight.SemiBold)
                Text(tr("Jour", "Day"), Modifier.padding(top = 10.dp), fontWeight = FontWeight.SemiBold)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    (0..13L).map { today.plusDays(it) }.forEach { date ->
                        val label = when (date) {
                            today -> tr("Aujourd'hui", "Today")
                            // Only today and tomorrow get words; every other date uses dayFmt, an
                            // abbreviated day name followed by the day of the month.
                            today.plusDays(1) -> tr("Demain", "Tomorrow")
                            else -> date.format(dayFmt)
                        }
                        FilterChip(selected = date == day, onClick = { day = date }, label = { Text(label) })
                    }
                }
                Text(tr("Heure", "Time"), Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // LocalTime wraps around midnight, so 00:00 minus 15 minutes gives 23:45 on
                    // the same chosen day rather than the day before.
                    TextButton(onClick = { time = time.minusMinutes(15) }) { Text("−") }
                    Text(
                        time.format(DateTimeFormatter.ofPattern("HH:mm")),
                        Modifier.padding(horizontal = 8.dp),
                        fontWeight = FontWeight.Bold,
                    )
                    TextButton(onClick = { time = time.plusMinutes(15) }) { Text("+") }
                }
                OutlinedTextField(
                    value = place,
                    onValueChange = { place = it },
                    label = { Text(tr("Rendez-vous", "Meet at")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text(tr("Note pour la famille (terrain, plus, apporter…)", "Note for the family (terrain, extra, bring…)")) },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The calendar choice is read only inside send(), so toggling it has no effect
                    // until Send is pressed.
                    Checkbox(checked = calendar, onCheckedChange = { calendar = it })
                    Text(tr("Ajouter aussi à mon agenda", "Also add to my calendar"))
                }
            }
        },
    )
}

/** Premier jour de week-end strictement après aujourd'hui. */
private fun nextWeekend(today: LocalDate): LocalDate {
    // Starting from tomorrow makes the result strictly later than today, even when today is itself
    // a weekend day.
    var d = today.plusDays(1)
    // dayOfWeek numbers Monday as 1, so the loop stops at the first value of 6 or 7. From a
    // Wednesday (3) it steps through Thursday and Friday to Saturday.
    while (d.dayOfWeek.value < 6) d = d.plusDays(1) // 6 = samedi, 7 = dimanche
    return d
}

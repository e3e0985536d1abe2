package fr.garvolin.app.routing

import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.tr
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * L'invitation de groupe : le message à coller dans un groupe de vélo (WhatsApp, SMS…) pour
 * que les copains aient le rendez-vous, la longueur et le parcours d'un coup, avec la GPX jointe.
 *
 * En texte brut pur : WhatsApp le garde tel quel, un SMS aussi, et c'est copiable d'un
 * geste.
 */
object Invite {

    /**
     * @param route la sortie (tracé, distance, dénivelé).
     * @param at    le rendez-vous.
     * @param meetingPoint où se retrouver ("Place du marché"…).
     * @param note  bagages, vitesse de groupe… en plus (optionnel).
     */
    fun message(route: SavedRoute, at: LocalDateTime, meetingPoint: String, note: String = ""): String {
        // The pattern and locale both follow I18n.locale. The first letter is capitalised because
        // the weekday opens the line and French day names are lowercase.
        val quand = at.format(DateTimeFormatter.ofPattern(
            tr("EEEE d MMMM 'à' H'h'mm", "EEEE, MMMM d 'at' h:mm a"),
            I18n.locale,
        )).replaceFirstChar { it.titlecase(I18n.locale) }
        // One decimal with the locale's separator: 42 350 m gives "42,4" in French and "42.4" in
        // English.
        val km = "%.1f".format(I18n.locale, route.distanceMeters / 1000)
        // Minutes are rounded from seconds, so 5 430 s gives 91 min, shown as "1 h 31". Under an
        // hour it reads like "45 min".
        val min = (route.durationSeconds / 60).roundToInt()
        val duree = if (min >= 60) "${min / 60} h ${"%02d".format(min % 60)}" else "$min min"
        // Point montré sur la carte : le départ déclaré ; pour une boucle, à défaut, la destination.
        val mapPoint = route.start ?: if (route.isLoop) route.destination else null
        // Without a start point, this falls back to the first track point (index 0 latitude, 1
        // longitude). With no points there is no map line.
        val mapsLien = (mapPoint?.let { it.lat to it.lon } ?: route.points.firstOrNull()?.let { it[0] to it[1] })
            ?.let { (lat, lon) ->
                // US : les coordonnées décimales de ce lien ont un point (sous fr-FR, String.format
                // en mettrait une virgule, lien invalide).
                "https://www.openstreetmap.org/?mlat=%.5f&mlon=%.5f#map=16/%.5f/%.5f".format(Locale.US, lat, lon, lat, lon)
            }

        return buildString {
            appendLine(tr("🚴 Sortie vélo — $quand", "🚴 Bike ride — $quand"))
            appendLine(tr("📍 Rendez-vous : $meetingPoint", "📍 Meeting point: $meetingPoint"))
            if (mapsLien != null) appendLine("🗺️ $mapsLien")
            appendLine(
                "${if (route.isLoop) "🔁" else "🚩"} ${route.name} · $km km · ↗ ${route.ascendMeters.roundToInt()} m · ~$duree",
            )
            if (note.isNotBlank()) appendLine("📝 ${note.trim()}")
            appendLine()
            append(tr("Trace GPX jointe (GarvoLin ou n'importe quel GPS). Tu viens ? 🙂", "GPX track attached (GarvoLin or any GPS). Are you in? 🙂"))
        }
    }
}

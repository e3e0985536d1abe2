/*
 * Builds the localized text sent with a route link and hands any text to the system share chooser.
 */
package fr.garvolin.app.ui.map

import android.app.Activity
import android.content.Context
import android.content.Intent
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.SavedRoute
import java.util.Locale

/** Texte accompagnant le lien de partage d'un itinéraire. */
fun shareMessage(route: SavedRoute, link: String): String {
    // Locale.US keeps a dot in the distance, so 23456 m becomes "23.5".
    val km = String.format(Locale.US, "%.1f", route.distanceMeters / 1000)
    return tr(
        "Itinéraire vélo « ${route.name} » ($km km) avec GarvoLin : $link",
        "Bike route “${route.name}” ($km km) with GarvoLin: $link",
    )
}

/** Partage un texte par le sélecteur du système. */
fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    val chooser = Intent.createChooser(send, tr("Partager", "Share"))
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}

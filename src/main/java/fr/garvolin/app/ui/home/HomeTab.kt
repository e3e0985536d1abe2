/*
 * Lists the home screen tabs in order, each pairing a navigation route key with a bilingual label.
 */
package fr.garvolin.app.ui.home

import fr.garvolin.app.i18n.tr

/** Onglets de l'écran d'accueil. */
enum class HomeTab(val route: String, val label: String) {
    MAP("map", tr("Carte", "Map")),
    LOOPS("loops", tr("Parcours", "Routes")),
    RIDES("rides", tr("Sorties", "Rides")),
    MORE("more", tr("Plus", "More")),
}

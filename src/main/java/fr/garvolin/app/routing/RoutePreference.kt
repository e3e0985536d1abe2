/*
 * Enumerates the route options a user can request, each labelled by passing a French and an
 * English text to tr.
 */
package fr.garvolin.app.routing

import fr.garvolin.app.i18n.tr

enum class RoutePreference(val label: String) {
    AVOID_MAIN_ROADS(tr("Éviter les grands axes", "Avoid main roads")),
    AVOID_UNPAVED(tr("Éviter les chemins non revêtus", "Avoid unpaved paths")),
    AVOID_STEPS(tr("Éviter les escaliers", "Avoid steps")),
}

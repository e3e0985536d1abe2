/*
 * Bike types, each labelled through tr from a French and an English text.
 */
package fr.garvolin.app.routing

import fr.garvolin.app.i18n.tr

/** Type de vélo. */
enum class BikeType(val label: String) {
    CLASSIC(tr("Classique", "Standard")),
    EBIKE(tr("Électrique", "E-bike")),
    SPORT(tr("Sportif", "Sporty")),
}

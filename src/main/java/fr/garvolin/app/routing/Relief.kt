/*
 * Lists three relief preferences, each with an emoji and a tr label fixed once at enum
 * initialisation.
 */
package fr.garvolin.app.routing

import fr.garvolin.app.i18n.tr

/** Préférence de relief. */
enum class Relief(val emoji: String, val label: String) {
    FLAT("\ud83c\udfde\ufe0f", tr("Plat", "Flat")),
    BALANCED("\u2696\ufe0f", tr("Équilibré", "Balanced")),
    SPORTY("\ud83d\udcaa", tr("Sportif", "Sporty")),
}

/*
 * Lists the kinds of favourite address, each pairing a bilingual label from tr with an emoji.
 */
package fr.garvolin.app.geocoding

import fr.garvolin.app.i18n.tr

/** Types d'adresse « favorite ». */
enum class FavoriteKind(val label: String, val emoji: String) {
    HOME(tr("Maison", "Home"), "🏠"),
    WORK(tr("Travail", "Work"), "💼"),
    OTHER(tr("Favori", "Favourite"), "⭐"),
}

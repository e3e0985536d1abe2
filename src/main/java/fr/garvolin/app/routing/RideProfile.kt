/*
 * Lists four bike profiles; unlike Relief, the constructor takes the label before the emoji.
 */
package fr.garvolin.app.routing

import fr.garvolin.app.i18n.tr

/** Profil de vélo proposé à l'utilisateur. */
enum class RideProfile(val label: String, val emoji: String) {
    ROAD(tr("Route", "Road"), "\ud83d\udeb4"),
    GRAVEL(tr("Terre / Gravel", "Dirt / Gravel"), "\ud83c\udf32"),
    CYCLEWAY(tr("Pistes cyclables", "Cycle paths"), "\ud83d\udee4\ufe0f"),
    /**
     * MTB's label is a plain string that is not passed through tr.
     */
    MTB("VTT", "\u26f0\ufe0f"),
}

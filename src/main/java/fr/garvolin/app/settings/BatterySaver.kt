package fr.garvolin.app.settings

import fr.garvolin.app.i18n.tr

/**
 * Mode de l'économiseur de batterie : désactivé, actif sous 20 % ou toujours actif.
 */
enum class BatterySaver(val label: String) {
    OFF(tr("Désactivé", "Off")),
    /**
     * The enum stores no threshold; only the label mentions 20 %.
     */
    AUTO(tr("Sous 20 %", "Below 20%")),
    ON(tr("Toujours", "Always")),
    ;
}

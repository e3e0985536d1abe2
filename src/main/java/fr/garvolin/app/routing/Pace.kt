package fr.garvolin.app.routing

import fr.garvolin.app.i18n.tr

/** Allure déclarée par le cycliste. */
enum class Pace(val label: String) {
    /**
     * Labels are computed once, when the enum class is initialized.
     */
    RELAXED(tr("Tranquille", "Relaxed")),
    NORMAL(tr("Normale", "Normal")),
    FAST(tr("Rapide", "Fast")),
}

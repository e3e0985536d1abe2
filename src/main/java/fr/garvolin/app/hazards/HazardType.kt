/*
 * Defines the hazard kinds, each with a code, label, emoji and spoken phrase, and finds a kind by
 * its code.
 */
package fr.garvolin.app.hazards

import fr.garvolin.app.i18n.tr

/**
 * tr runs once, when the enum is first loaded, so labels and spoken phrases keep the language
 * active at that moment.
 */
enum class HazardType(val code: String, val label: String, val emoji: String, val spoken: String) {
    WORKS("works", tr("Travaux", "Roadworks"), "🚧", tr("travaux signalés", "roadworks reported")),
    IMPASSABLE("impassable", tr("Chemin impraticable", "Impassable path"), "⛔", tr("chemin impraticable signalé", "impassable path reported")),
    POTHOLE("pothole", tr("Nid-de-poule", "Pothole"), "🕳️", tr("nid-de-poule signalé", "pothole reported")),
    DEBRIS("debris", tr("Verre ou débris", "Glass or debris"), "🔸", tr("débris signalés", "debris reported")),
    DANGER("danger", tr("Autre danger", "Other hazard"), "⚠️", tr("danger signalé", "hazard reported"));

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Works" returns null.
         */
        fun of(code: String) = entries.find { it.code == code }
    }
}

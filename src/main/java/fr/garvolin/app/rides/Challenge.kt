/*
 * Describes one monthly goal and derives from its kind, current value and target whether it is
 * met, a bar-ready fraction, and bilingual title and status text.
 */
package fr.garvolin.app.rides

import fr.garvolin.app.i18n.tr

/** Monthly challenge: a kind, the current value and the target to reach. */
data class Challenge(val kind: Kind, val current: Double, val target: Double) {
    enum class Kind(val emoji: String) {
        DISTANCE("🚴"), RIDES("📅"), CLIMB("⛰️"), LONG_RIDE("🛣️"), WEEKS("🔁")
    }

    val done: Boolean get() = current >= target
    /**
     * The ratio is clamped to 0..1, so overshooting stays full: 150 of 100 gives 1.5, shown as
     * 1.0.
     */
    val progress: Float get() = (current / target).toFloat().coerceIn(0f, 1f)

    /**
     * Targets are truncated by toInt, so 12.7 km reads "12 km".
     */
    val title: String get() = when (kind) {
        Kind.DISTANCE -> tr("Rouler ${target.toInt()} km", "Ride ${target.toInt()} km")
        Kind.RIDES -> tr("Faire ${target.toInt()} sorties", "Do ${target.toInt()} rides")
        Kind.CLIMB -> tr("Grimper ${target.toInt()} m de dénivelé", "Climb ${target.toInt()} m")
        Kind.LONG_RIDE -> tr("Une sortie d'au moins ${target.toInt()} km",
            "One ride of at least ${target.toInt()} km")
        Kind.WEEKS -> tr("Rouler ${target.toInt()} semaines différentes",
            "Ride in ${target.toInt()} different weeks")
    }

    /** Readable progress: current / target (+ unit). */
    val status: String get() = when (kind) {
        // Both distance kinds are measured in km; count kinds carry no unit.
        Kind.DISTANCE, Kind.LONG_RIDE -> "${current.toInt()} / ${target.toInt()} km"
        Kind.RIDES, Kind.WEEKS -> "${current.toInt()} / ${target.toInt()}"
        Kind.CLIMB -> "${current.toInt()} / ${target.toInt()} m"
    }
}

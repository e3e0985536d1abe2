package fr.garvolin.app.rides

/** Une pièce d'usure et son usage courant. */
data class PartStatus(val part: BikePart, val km: Double) {
    /**
     * A limitKm of zero or less gives ratio 0, so the part is never dueSoon.
     */
    val ratio: Double get() =
        if (part.limitKm > 0) (km / part.limitKm) else 0.0
    val dueSoon: Boolean get() = ratio >= 0.9
}

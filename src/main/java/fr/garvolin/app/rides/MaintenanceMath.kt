/*
 * Computes part mileage since its reset point and builds the starter parts, with no Android
 * context needed.
 */
package fr.garvolin.app.rides

import fr.garvolin.app.i18n.tr
import java.util.UUID

/** Calcul pur (testable sans contexte Android): kilométrage réarmé par pièce. */
object MaintenanceMath {
    fun status(part: BikePart, rides: List<RideSummary>): PartStatus {
        // Counts rides started at or after sinceMs, from the part's bike or from any bike when
        // bikeId is null, on top of offsetKm: an offset of 200 plus rides of 15000 m and 5000 m
        // gives 220.
        val km = part.offsetKm + rides
            .filter { it.startedAt >= part.sinceMs && (part.bikeId == null || it.bikeId == part.bikeId) }
            .sumOf { it.stats.distanceMeters } / 1000
        return PartStatus(part, km)
    }

    /**
     * Each starter part gets a fresh random id, a translated name, its km limit and now as its
     * starting time.
     */
    fun defaults(now: Long): List<BikePart> = listOf(
        BikePart(UUID.randomUUID().toString(), tr("Chaîne", "Chain"), 3_000, now),
        BikePart(UUID.randomUUID().toString(), tr("Pneus", "Tyres"), 4_000, now),
        BikePart(UUID.randomUUID().toString(), tr("Plaquettes de frein", "Brake pads"), 2_000, now),
        BikePart(UUID.randomUUID().toString(), tr("Révision générale", "General service"), 5_000, now),
    )
}

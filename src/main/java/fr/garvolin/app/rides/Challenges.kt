package fr.garvolin.app.rides

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.IsoFields

/** Défis mensuels: objectifs calculés depuis les sorties, + calendrier de médailles. */
object Challenges {
    /** Objectif de distance avant réglage par l'utilisateur. */
    const val DEFAULT_DISTANCE_KM = 100

    private fun RideSummary.monthOf(zone: ZoneId): YearMonth =
        YearMonth.from(Instant.ofEpochMilli(startedAt).atZone(zone))

    private fun RideSummary.dateOf(zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(startedAt).atZone(zone).toLocalDate()

    /** Défis d'un mois donné, recalculés depuis les sorties+réglage. Pur → testable. */
    fun forMonth(
        rides: List<RideSummary>,
        month: YearMonth,
        goalKm: Int = 0,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Challenge> {
        // Rides belong to the month of their start time in zone, even if they end in the next.
        val rs = rides.filter { it.monthOf(zone) == month }
        val totalKm = rs.sumOf { it.stats.distanceMeters } / 1000.0
        // Défi "thématique" qui tourne chaque mois selon la position du mois dans l'année.
        val rotating = when (month.monthValue % 3) {
            // monthValue % 3 is 0 for March, June, September and December: total ascent against
            // 1500 m.
            0 -> Challenge(
                Challenge.Kind.CLIMB,
                rs.sumOf { it.stats.ascendMeters }, 1500.0,
            )
            // Remainder 1 (January, April, July, October): longest ride against 50 km. Other
            // months: distinct ISO weeks ridden against 4.
            1 -> Challenge(
                Challenge.Kind.LONG_RIDE,
                rs.maxOfOrNull { it.stats.distanceMeters }?.div(1000.0) ?: 0.0, 50.0,
            )
            else -> Challenge(
                Challenge.Kind.WEEKS,
                rs.map { it.dateOf(zone)[IsoFields.WEEK_OF_WEEK_BASED_YEAR] }.distinct().size.toDouble(), 4.0,
            )
        }
        // A goalKm of 0 or less falls back to DEFAULT_DISTANCE_KM.
        return listOf(
            Challenge(Challenge.Kind.DISTANCE, totalKm, (goalKm.takeIf { it > 0 } ?: DEFAULT_DISTANCE_KM).toDouble()),
            Challenge(Challenge.Kind.RIDES, rs.size.toDouble(), 6.0),
            rotating,
        )
    }

    /**
     * Toutes les médailles: une médaille par défi atteint dans un mois.
     * Les mois vont du plus récent au plus ancien.
     */
    fun badges(
        rides: List<RideSummary>,
        goalKm: Int = 0,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Badge> =
        rides.map { it.monthOf(zone) }.distinct().sortedDescending().flatMap { month ->
            forMonth(rides, month, goalKm, zone).filter { it.done }.map { Badge(month, it) }
        }
}

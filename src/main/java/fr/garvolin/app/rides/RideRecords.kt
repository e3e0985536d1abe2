package fr.garvolin.app.rides

import fr.garvolin.app.i18n.tr
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.IsoFields

/** Stats dérivées de l'historique : synthèse annuelle, records, séries. Pur/stables. */
object RideRecords {

    private fun date(r: RideSummary, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(r.startedAt).atZone(zone).toLocalDate()

    /** Synthèse d'une année (distance par mois en km + totaux). */
    fun year(rides: List<RideSummary>, year: Int, zone: ZoneId = ZoneId.systemDefault()): YearSummary {
        val inYear = rides.filter { date(it, zone).year == year }
        // Always 12 entries, index 0 being January; months without rides give 0.
        val monthly = (1..12).map { m ->
            inYear.filter { date(it, zone).monthValue == m }.sumOf { it.stats.distanceMeters } / 1000.0
        }
        return YearSummary(year, RideTotals.of(inYear), monthly)
    }

    /** Records personnels calculés sur l'ensemble (liste vide si aucune rando). */
    fun records(rides: List<RideSummary>): List<PersonalRecord> = buildList {
        rides.maxByOrNull { it.stats.distanceMeters }?.let {
            add(PersonalRecord(tr("Plus longue sortie", "Longest ride"),
                "%.1f km".format(it.stats.distanceMeters / 1000.0), it.id))
        }
        rides.filter { it.stats.ascendMeters > 0 }.maxByOrNull { it.stats.ascendMeters }?.let {
            add(PersonalRecord(tr("Plus grand dénivelé", "Most climbing"), "${it.stats.ascendMeters.toInt()} m", it.id))
        }
        // When every duration is 0, no record is added.
        rides.maxByOrNull { it.stats.movingSeconds }?.takeIf { it.stats.movingSeconds > 0 }?.let {
            val totalMin = it.stats.movingSeconds / 60
            // Leftover seconds are dropped; 125 minutes shows as "2 h 05".
            val dur = if (totalMin >= 60) "${totalMin / 60} h ${"%02d".format(totalMin % 60)}" else "$totalMin min"
            add(PersonalRecord(tr("Plus longue durée", "Longest duration"), dur, it.id))
        }
        rides.filter { it.stats.distanceMeters >= 10_000 }.maxByOrNull { it.stats.avgMovingSpeedMps }?.let {
            add(PersonalRecord(tr("Meilleure moyenne (≥ 10 km)", "Best average (≥ 10 km)"),
                "%.1f km/h".format(it.stats.avgMovingSpeedMps * 3.6), it.id))
        }
    }

    /** Distance du mois de `today` (km). */
    fun monthKm(rides: List<RideSummary>, today: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Double =
        rides.filter { date(it, zone).let { d -> d.year == today.year && d.monthValue == today.monthValue } }
            .sumOf { it.stats.distanceMeters } / 1000.0

    /**
     * Uses the ISO week-based year so late-December days in week 1 stay next to their week. Weeks
     * never exceed 53, so each key is unique: week 7 of year N gives N*100+7.
     */
    private fun weekKey(d: LocalDate) = d.get(IsoFields.WEEK_BASED_YEAR) * 100 + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)

    /** Nombre de semaines CONSÉCUTIVES avec ≥ 1 sortie, en finissant à la semaine courante
     *  (tolérance : si rien encore cette semaine, on part de la précédente). 0 si aucune sortie. */
    fun weekStreak(rides: List<RideSummary>, today: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Int {
        val weeks = rides.map { weekKey(date(it, zone)) }.toSet()
        var cursor = today
        // A current week with no ride yet doesn't break the streak, so counting starts from last
        // week. If that week is empty too, the result is 0.
        if (weekKey(cursor) !in weeks) cursor = cursor.minusWeeks(1)   // tolérance semaine courante
        var n = 0
        // minusWeeks keeps the weekday, so each step lands in the previous ISO week.
        while (weekKey(cursor) in weeks) { n++; cursor = cursor.minusWeeks(1) }
        return n
    }
}

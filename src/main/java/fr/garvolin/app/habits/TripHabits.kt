package fr.garvolin.app.habits

import fr.garvolin.app.geocoding.Place
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.LatLon
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs

/**
 * Trip habits learned from past trips.
 *
 * The model is a simple, explainable hand-written rule:
 * group past destinations into "places" by proximity, and if you keep going to one at roughly this
 * hour (and on the same weekday-type), offer it, with the evidence.
 */
object TripHabits {
    /** Enough history before we claim a pattern — sporadic trips are not habits. */
    const val MIN_TRIPS = 3

    /** Destinations within this distance are the same place. */
    private const val SAME_PLACE_M = 200.0

    /** A trip this close to you means you're already there — no suggestion. */
    private const val ALREADY_THERE_M = 500.0

    /** How far (hours) from now still counts as the same moment of the day. */
    private const val HOUR_TOLERANCE = 1.5

    /** Only the last couple of months decide. */
    const val WINDOW_DAYS = 60

    private fun weekend(d: ZonedDateTime) = d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY

    /**
     * The most likely destinations right now, most frequent first. [now] in epoch ms, [here] the
     * rider's position (to drop the place you're already at). Empty unless [MIN_TRIPS] similar
     * past trips form a pattern.
     */
    fun suggest(
        trips: List<TripRecord>,
        now: Long,
        here: LatLon?,
        zone: ZoneId = ZoneId.systemDefault(),
        max: Int = 2,
    ): List<HabitSuggestion> {
        // Fractional hour in [zone]: 08:45 gives 8.75.
        val nowZ = Instant.ofEpochMilli(now).atZone(zone)
        val nowHour = nowZ.hour + nowZ.minute / 60.0
        // Sixty days is 5,184,000,000 ms; trips stamped after [now] have a negative age and are
        // kept.
        val recent = trips.filter { now - it.at <= WINDOW_DAYS * 86_400_000L }

        // Group by proximity into places; the latest trip of each group is its exemplar.
        val groups = mutableListOf<MutableList<TripRecord>>()
        for (t in recent) {
            // A trip joins the first group whose first trip lies within 200 m, so grouping depends
            // on list order.
            val g = groups.firstOrNull {
                GeoMath.distance(LatLon(it[0].lat, it[0].lon), LatLon(t.lat, t.lon)) < SAME_PLACE_M
            }
            if (g != null) g += t else groups += mutableListOf(t)
        }

        return groups.mapNotNull { g ->
            // The pattern: around this hour, on this kind of day (weekday vs weekend).
            val matching = g.filter {
                val z = Instant.ofEpochMilli(it.at).atZone(zone)
                // Hours do not wrap at midnight: 23:30 and 00:15 are 23.25 hours apart and never
                // match.
                weekend(z) == weekend(nowZ) && abs(z.hour + z.minute / 60.0 - nowHour) <= HOUR_TOLERANCE
            }
            if (matching.size < MIN_TRIPS) return@mapNotNull null
            // Taken from the whole group, not only the matching trips, so the exemplar may be a
            // visit at any hour.
            val exemplar = g.maxBy { it.at }
            val dest = LatLon(exemplar.lat, exemplar.lon)
            val dist = here?.let { GeoMath.distance(it, dest) } ?: 0.0
            // Without a position the distance stays 0.0 and no place is dropped.
            if (here != null && dist < ALREADY_THERE_M) return@mapNotNull null
            // Upper median over at least MIN_TRIPS hours: 7, 8, 9, 9 picks index 2, giving 9.
            val usualHour = matching.map { Instant.ofEpochMilli(it.at).atZone(zone).hour }.sorted()
                .let { it[it.size / 2] } // the median
            HabitSuggestion(
                place = Place(exemplar.name, exemplar.detail, dest),
                usualHour = usualHour,
                count = matching.size,
                distanceMeters = dist,
            )
        }.sortedByDescending { it.count }.take(max)
    }
}

/*
 * Keeps a monthly record of which loop routes were counted against the free quota. `current`
 * starts an empty set when the stored month differs, `allows` and `consume` let a key already
 * recorded pass again at no cost, and `remaining` counts the slots left under a limit.
 */
package fr.garvolin.app.premium

import fr.garvolin.app.routing.Route
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlin.math.roundToInt

/** Quota mensuel gratuit des tracés en boucle. */
object LoopQuota {
    const val FREE_PER_MONTH = 3

    fun current(state: LoopQuotaState, month: YearMonth): LoopQuotaState {
        val key = month.toString()
        // A mismatch, including the empty month of a new store, gives an empty set.
        return if (state.month == key) state else LoopQuotaState(key, emptySet())
    }

    /**
     * A limit lowered below the used count gives 0 rather than a negative value, for example limit
     * 3 with 5 used.
     */
    fun remaining(state: LoopQuotaState, limit: Int = FREE_PER_MONTH): Int =
        (limit - state.used.size).coerceAtLeast(0)

    fun allows(state: LoopQuotaState, key: String, limit: Int = FREE_PER_MONTH): Boolean =
        key in state.used || state.used.size < limit

    fun consume(state: LoopQuotaState, key: String): LoopQuotaState =
        if (key in state.used) state else state.copy(used = state.used + key)

    fun key(route: Route): String {
        // With 7 points the middle index is 3. The key combines the point count, the rounded
        // metres and the middle coordinates to 4 decimals, with Locale.US keeping a dot separator.
        val mid = route.points[route.points.size / 2]
        return String.format(
            Locale.US,
            "%d:%d:%.4f:%.4f",
            route.points.size,
            route.distanceMeters.roundToInt(),
            mid.lat,
            mid.lon,
        )
    }

    /**
     * The first day of the month after today.
     */
    fun nextReset(today: LocalDate): LocalDate = today.withDayOfMonth(1).plusMonths(1)
}

/*
 * Stores the loop quota in SharedPreferences and publishes the remaining count as a StateFlow.
 * Each check first goes through `fresh`, which moves the state to the current month. `consume`
 * records a new key, saves both fields with `apply` and updates the flow. The limit is read from
 * `Features` on every call, so a config change only reaches the flow on the next `refresh` or
 * `consume`.
 */
package fr.garvolin.app.premium

import android.content.Context
import android.content.SharedPreferences
import fr.garvolin.app.routing.Route
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LoopQuotaStore(context: Context) {
    private val prefs = context.getSharedPreferences("loop_quota", Context.MODE_PRIVATE)
    private var state = LoopQuotaState(
        month = prefs.getString("month", "") ?: "",
        used = prefs.getStringSet("used", emptySet()).orEmpty(),
    )

    /**
     * Because `fresh()` runs here, a month saved earlier already counts as empty at startup.
     */
    private val _remaining = MutableStateFlow(LoopQuota.remaining(fresh(), limit))
    val remaining: StateFlow<Int> = _remaining.asStateFlow()

    /** Borne haute pilotable par remote_config.free_loops (0–100). */
    private val limit: Int get() = Features.freeLoops

    private fun fresh(): LoopQuotaState {
        state = LoopQuota.current(state, YearMonth.now())
        return state
    }

    fun refresh() {
        _remaining.value = LoopQuota.remaining(fresh(), limit)
    }

    /**
     * Only checks the quota and records nothing.
     */
    fun allows(route: Route): Boolean = LoopQuota.allows(fresh(), LoopQuota.key(route), limit)

    fun consume(route: Route): Boolean {
        val key = LoopQuota.key(route)
        // Refused only when the key is new and the quota is full, and then nothing is written.
        if (!LoopQuota.allows(fresh(), key, limit)) return false
        state = LoopQuota.consume(state, key)
        // A month rollover is saved only here, so until a loop is consumed the stored month stays
        // old and is rolled over again at each load.
        prefs.edit().putString("month", state.month).putStringSet("used", state.used).apply()
        _remaining.value = LoopQuota.remaining(state, limit)
        return true
    }
}

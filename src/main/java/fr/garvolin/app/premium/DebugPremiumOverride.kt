/*
 * Persists a debug premium switch in private shared preferences and mirrors it in a state flow for
 * observers.
 */
package fr.garvolin.app.premium

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bascule de débogage du statut premium, persistée dans les préférences partagées.
 */
class DebugPremiumOverride(context: Context) {
    private val prefs = context.getSharedPreferences("debug_premium", Context.MODE_PRIVATE)
    private val _enabled = MutableStateFlow(prefs.getBoolean(KEY, false))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()
    /**
     * apply writes asynchronously while the flow updates at once, so collectors may see the change
     * before it is written to disk.
     */
    fun set(value: Boolean) {
        prefs.edit().putBoolean(KEY, value).apply()
        _enabled.value = value
    }
    private companion object { const val KEY = "enabled" }
}

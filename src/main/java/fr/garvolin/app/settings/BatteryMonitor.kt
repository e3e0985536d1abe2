package fr.garvolin.app.settings

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * État de la batterie exposé en [StateFlow]. Lit le niveau via l'intent collant
 * `ACTION_BATTERY_CHANGED` à la construction, puis se rafraîchit périodiquement
 * tant que le scope fourni reste actif.
 */
class BatteryMonitor(
    private val context: Context,
    scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(read())
    val state: StateFlow<BatteryState> = _state.asStateFlow()

    init {
        // Rafraîchissement chaque minute. La première lecture a déjà eu lieu à la
        // construction : la boucle attend donc avant chaque relecture.
        scope.launch {
            // Ends only when the scope is cancelled, as delay then throws.
            while (true) {
                delay(60_000)
                _state.value = read()
            }
        }
    }

    private fun read(): BatteryState {
        // A null receiver registers nothing and only returns the sticky intent, or null when none
        // exists.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // An unknown level or a zero scale reports 100 %, never a low value; otherwise division
        // truncates, e.g. level 45 on scale 50 gives 90.
        val percent = if (level >= 0 && scale > 0) (level * 100 / scale) else 100
        return BatteryState(percent, charging)
    }
}

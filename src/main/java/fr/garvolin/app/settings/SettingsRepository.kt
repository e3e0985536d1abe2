/*
 * Keeps the app settings and the pace calibration in shared preferences as JSON, and exposes each
 * one as a StateFlow. Each flow starts from the stored value, or from defaults when that value is
 * missing or cannot be decoded. Settings changes go through update. The garage methods keep the
 * top-level rider in step with the active bike's rider. Pace measurements are persisted only when
 * they change the calibration, and timeFactor reads both flows.
 */
package fr.garvolin.app.settings

import android.content.Context
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.i18n.LanguageSetting
import fr.garvolin.app.routing.RiderProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Réglages persistants. Le cycliste est dérivé du vélo sélectionné (garage).
 */
class SettingsRepository(context: Context) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Ignoring unknown keys lets stored JSON that has extra fields still decode, and
     * encodeDefaults writes default values too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * load returns null when the key is missing or decoding fails, so defaults are used in either
     * case.
     */
    private val _settings = MutableStateFlow(load<AppSettings>(KEY_SETTINGS) ?: AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private val _pace = MutableStateFlow(load<PaceCalibration>(KEY_PACE) ?: PaceCalibration())
    val pace: StateFlow<PaceCalibration> = _pace.asStateFlow()

    val current: AppSettings get() = _settings.value

    fun update(transform: (AppSettings) -> AppSettings) {
        // The flow is set first and the whole object is then serialized; apply does not block on
        // the disk write.
        _settings.value = transform(_settings.value)
        prefs.edit().putString(KEY_SETTINGS, json.encodeToString(AppSettings.serializer(), _settings.value)).apply()
    }

    fun setAntiTheftSignalKNotification(on: Boolean) = update { it.copy(antiTheftSignalKNotification = on) }

    /** Vélo actif, ou null s'il n'y en a pas. */
    val activeBike: Bike? get() = current.bikes.firstOrNull { it.id == current.activeBikeId }

    /**
     * Migre le legacy mono-vélo en garage à 1 vélo (ne change rien si
     * le garage existe déjà) — l'utilisateur retrouve son vélo.
     */
    private fun withGarage(s: AppSettings): AppSettings {
        // A garage that already holds bikes is returned unchanged, so the migration happens at
        // most once.
        if (s.bikes.isNotEmpty()) return s
        val id = java.util.UUID.randomUUID().toString()
        val name = tr("Mon vélo", "My bike")
        return s.copy(
            bikes = listOf(Bike(id = id, name = name, rider = s.rider)),
            activeBikeId = id,
        )
    }

    /** Met à jour le profil du vélo ACTIF. */
    fun updateRider(transform: (RiderProfile) -> RiderProfile) = update { s ->
        val rider = transform(s.rider)
        // Only the bike matching activeBikeId gets the new rider. With no match, only the
        // top-level rider changes.
        val bikes = s.bikes.map { b -> if (b.id == s.activeBikeId) b.copy(rider = rider) else b }
        s.copy(rider = rider, bikes = bikes)
    }

    // --- garage (multi-vélos) ---
    fun addBike(name: String, profile: String) = update { s0 ->
        val s = withGarage(s0)
        // The new bike copies the current rider profile and becomes the active bike.
        val b = Bike(id = java.util.UUID.randomUUID().toString(), name = name, rider = s.rider, defaultProfile = profile)
        s.copy(bikes = s.bikes + b, activeBikeId = b.id)
    }

    fun selectBike(id: String) = update { s0 ->
        val s = withGarage(s0)
        // An unknown id returns the migrated settings unchanged otherwise.
        val bike = s.bikes.firstOrNull { it.id == id } ?: return@update s
        s.copy(activeBikeId = id, rider = bike.rider)   // active son cycliste
    }

    fun editBike(id: String, name: String, profile: String) = update { s ->
        s.copy(bikes = s.bikes.map { b -> if (b.id == id) b.copy(name = name, defaultProfile = profile) else b })
    }

    fun deleteBike(id: String) = update { s ->
        val left = s.bikes.filter { it.id != id }
        // If the deleted bike was active, the first remaining bike takes over. Deleting the last
        // bike leaves activeBikeId null and keeps the current top-level rider.
        val active = if (s.activeBikeId == id) left.firstOrNull() else left.firstOrNull { it.id == s.activeBikeId }
        val rider = active?.rider ?: s.rider
        s.copy(bikes = left, activeBikeId = active?.id, rider = rider)
    }

    /**
     * Facteur temps de l'ETA : ratio mesuré si réglage ON et calibration FIABLE,
     * sinon 1.0.
     */
    fun timeFactor(): Double {
        val cal = _pace.value
        // For example, a reliable ratio of 1.2 with the toggle on gives 1.2; any other case gives
        // 1.0.
        return if (current.useMeasuredPace && cal.isReliable) cal.ratio else 1.0
    }

    /** Mémorise un segment : ratio mesuré sur `km`. */
    fun recordPace(measuredRatio: Double, km: Double) {
        val updated = _pace.value.withMeasurement(measuredRatio, km)
        // An unchanged calibration skips both the write and the log.
        if (updated == _pace.value) return
        _pace.value = updated
        prefs.edit().putString(KEY_PACE, json.encodeToString(PaceCalibration.serializer(), updated)).apply()
        DebugLog.d("Settings", "Allure mesurée : ratio ${"%.2f".format(measuredRatio)} sur ${"%.1f".format(km)} km → ${"%.2f".format(updated.ratio)}")
    }

    fun resetPace() {
        _pace.value = PaceCalibration()
        // Removing the key makes the next load fall back to the defaults.
        prefs.edit().remove(KEY_PACE).apply()
    }

    private inline fun <reified T> load(key: String): T? =
        prefs.getString(key, null)?.let { runCatching { json.decodeFromString<T>(it) }.getOrNull() }

    companion object {
        private const val KEY_SETTINGS = "app_settings"
        private const val KEY_PACE = "pace_calibration"

        /**
         * Lit le réglage de langue directement dans les préférences, sans
         * instancier le dépôt ; AUTO à défaut.
         */
        fun readLanguage(context: Context): LanguageSetting {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // Both a missing key and a decode failure yield AUTO.
            val raw = prefs.getString(KEY_SETTINGS, null) ?: return LanguageSetting.AUTO
            return runCatching {
                Json { ignoreUnknownKeys = true }.decodeFromString<AppSettings>(raw).language
            }.getOrNull() ?: LanguageSetting.AUTO
        }
    }
}

fun BatterySaver.isActive(battery: BatteryState): Boolean = when (this) {
    BatterySaver.ON -> true
    BatterySaver.OFF -> false
    // Not charging at 20 percent gives true, while 21 percent or charging gives false.
    BatterySaver.AUTO -> !battery.charging && battery.percent <= 20
}

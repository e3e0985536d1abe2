/*
 * Stores wear parts as JSON in private SharedPreferences, mirrored in a StateFlow; every edit goes
 * through save, which updates the flow before writing. checkAndNotify maps each part's mileage
 * ratio to level 0, 90 or 100 and notifies once per newly reached level, recorded in
 * notifiedPercent until replaced clears it.
 */
package fr.garvolin.app.rides

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import fr.garvolin.app.R
import fr.garvolin.app.i18n.tr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

/** Persistance locale des pièces + notifications de seuil à chaque sortie enregistrée. */
class MaintenanceStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("maintenance", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Loaded synchronously at construction, so the first collector already sees stored or default
     * parts.
     */
    private val _parts = MutableStateFlow(loadParts())
    val parts: StateFlow<List<BikePart>> = _parts.asStateFlow()

    private fun loadParts(): List<BikePart> {
        prefs.getString(KEY, null)?.let {
            // Missing or undecodable data falls back to the defaults, which are only persisted
            // once a later edit calls save.
            runCatching { json.decodeFromString<List<BikePart>>(it) }.getOrNull()?.let { return it }
        }
        return MaintenanceMath.defaults(System.currentTimeMillis())
    }

    private fun save(list: List<BikePart>) {
        _parts.value = list
        // apply writes asynchronously; the flow already holds the new list, so observers don't
        // wait on disk.
        prefs.edit().putString(KEY, json.encodeToString(list)).apply()
    }

    fun replaced(id: String) = save(_parts.value.map {
        // Replacing restarts the count from now with no offset and clears notifiedPercent so both
        // thresholds can fire again.
        if (it.id == id) it.copy(sinceMs = System.currentTimeMillis(), offsetKm = 0.0, notifiedPercent = 0) else it
    })

    fun update(part: BikePart) = save(_parts.value.map { if (it.id == part.id) part else it })

    fun add(name: String, limitKm: Int, bikeId: String? = null) =
        save(_parts.value + BikePart(UUID.randomUUID().toString(), name, limitKm, System.currentTimeMillis(), bikeId = bikeId))

    fun remove(id: String) = save(_parts.value.filterNot { it.id == id })

    /** À appeler à chaque sortie enregistrée: notifie une seule fois par seuil franchi. */
    fun checkAndNotify(rides: List<RideSummary>) {
        val updated = _parts.value.map { part ->
            val status = MaintenanceMath.status(part, rides)
            // Example: ratio 0.95 gives 90, 1.2 gives 100, 0.5 gives 0.
            val level = when {
                status.ratio >= 1.0 -> 100
                status.ratio >= 0.9 -> 90
                else -> 0
            }
            // Only a rise notifies: a part already flagged at 90 stays silent until it reaches
            // 100, and a lower level never overwrites the stored one.
            if (level > part.notifiedPercent) {
                notify(part, status)
                part.copy(notifiedPercent = level)
            } else part
        }
        // Skips the preference write when no part changed.
        if (updated != _parts.value) save(updated)
    }

    private fun notify(part: BikePart, status: PartStatus) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, tr("Entretien du vélo", "Bike maintenance"), NotificationManager.IMPORTANCE_DEFAULT),
        )
        val title = if (status.ratio >= 1.0) {
            tr("🔧 ${part.name} à remplacer", "🔧 ${part.name} needs replacing")
        } else {
            tr("🔧 ${part.name} à surveiller", "🔧 ${part.name}: check soon")
        }
        nm.notify(
            part.id.hashCode(),
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_nav_notification)
                .setContentTitle(title)
                .setContentText(tr("${status.km.toInt()} km sur ${part.limitKm} km prévus", "${status.km.toInt()} km of ${part.limitKm} km planned"))
                .setAutoCancel(true)
                .build(),
        )
    }

    private companion object {
        const val CHANNEL = "maintenance"
        const val KEY = "parts"
    }
}

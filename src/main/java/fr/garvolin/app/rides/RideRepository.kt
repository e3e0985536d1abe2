package fr.garvolin.app.rides

import android.content.Context
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.location.Fix
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.sensors.SensorReadings
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Stockage des sorties en fichiers JSON (un fichier par sortie) dans filesDir/rides.
 *
 * Enregistrement : les positions sont accumulées dans [recording] tant qu'il est
 * actif. Les points GPS sont fournis via [onFix].
 */
class RideRepository(
    context: Context,
    private val sensors: () -> SensorReadings? = { null },
    private val activeBikeId: () -> String? = { null }
) {
    private val dir = File(context.filesDir, "rides").apply { mkdirs() }
    // Dossier pour les exports (dans le cache).
    private val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
    private val json = Json { ignoreUnknownKeys = true }

    // scan() reads dir and json, so both must stay declared above this line. The draft file ends
    // in .rec, so the .json filter never lists it.
    private val _rides = MutableStateFlow(scan())
    val rides: StateFlow<List<RideSummary>> = _rides.asStateFlow()

    // Fichier de sauvegarde de l'enregistrement en cours.
    private val inProgressFile = File(dir, "in-progress.rec")

    /** Émise quand un enregistrement vient de se terminer. */
    private val _finished = MutableStateFlow<RideSummary?>(null)
    val finished: StateFlow<RideSummary?> = _finished.asStateFlow()

    // StateFlow replays its last value to new collectors, so the event must be cleared once it has
    // been shown.
    fun finishedShown() { _finished.value = null }

    private class Recording(
        val id: String,
        val name: String,
        val profile: String,
        val startedAt: Long,
        val bikeId: String? = null
    ) {
        val points = mutableListOf<RidePoint>()
    }

    private var recording: Recording? = null

    val isRecording get() = recording != null

    // Files that fail to decode are skipped without error. The newest ride comes first.
    private fun scan(): List<RideSummary> =
        (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
            .mapNotNull { runCatching { json.decodeFromString(Ride.serializer(), it.readText()) }.getOrNull() }
            .map { RideSummary(it.id, it.name, it.startedAt, it.profile, it.stats, it.bikeId) }
            .sortedByDescending { it.startedAt }

    fun startRecording(name: String, profile: String, now: Long = System.currentTimeMillis()) {
        // A second start during a recording is ignored, and its name and profile are dropped.
        if (recording != null) return
        // Reprendre un enregistrement en cours s'il a été interrompu récemment
        // — on ne repart pas à zéro.
        val saved = loadInProgress()
        // Age is measured from the last point, or from startedAt if there are none. A point 50 min
        // old resumes the ride; one 61 min old finalizes it. On resume, the saved name and profile
        // win over the arguments.
        if (saved != null && now - (saved.points.lastOrNull()?.time ?: saved.startedAt) < RESUME_WINDOW_MS) {
            recording = Recording(saved.id, saved.name, saved.profile, saved.startedAt, saved.bikeId).also { rec ->
                rec.points.addAll(saved.points)
            }
            DebugLog.d(TAG, "Reprise de l'enregistrement (${saved.points.size} points)")
            return
        }
        // Une sauvegarde trop ancienne est d'abord finalisée comme une sortie,
        // puis un nouvel enregistrement démarre proprement.
        if (saved != null) {
            recording = Recording(saved.id, saved.name, saved.profile, saved.startedAt, saved.bikeId)
                .also { rec -> rec.points.addAll(saved.points) }
            // A stale draft is finalized here. This deletes the draft file, may set finished, and
            // discards it if it is shorter than MIN_RIDE_M.
            stopRecording()
        }
        recording = Recording(UUID.randomUUID().toString(), name, profile, now, activeBikeId())
    }

    private fun loadInProgress(): SavedRecording? {
        val f = inProgressFile
        if (!f.isFile) return null
        return runCatching { json.decodeFromString(SavedRecording.serializer(), f.readText()) }.getOrNull()
    }

    private fun saveInProgress() {
        val rec = recording ?: return
        // Write failures are swallowed, and the previous draft stays on disk.
        runCatching {
            val saved = SavedRecording(rec.id, rec.name, rec.profile, rec.startedAt, rec.points.toList(), rec.bikeId)
            inProgressFile.writeText(json.encodeToString(SavedRecording.serializer(), saved))
        }
    }

    /** Stats instantanées de la sortie en cours (null si pas d'enregistrement). */
    fun liveStats(): RideStats? = recording?.let { RideMath.stats(it.points) }

    /** Appelé à chaque fix GPS. Filtre précision et seuil de distance. */
    fun onFix(fix: Fix, timeMs: Long = System.currentTimeMillis()) {
        val rec = recording ?: return
        val last = rec.points.lastOrNull()
        // Distance is measured from the last kept point, not the last fix. Slow drift therefore
        // adds up until it reaches 5 m.
        val moved = last == null || GeoMath.distance(last.position, fix.position) >= MIN_STEP_M
        // Accepte un point si on a bougé, ou à défaut après MAX_GAP_MS (position précise
        // à l'arrêt à un feu, pour repérer vitesse 0 et pauses).
        val gapElapsed = last != null && timeMs - last.time >= MAX_GAP_MS
        if (!moved && !gapElapsed) return
        // A rejected fix leaves last unchanged, so the next fix is still compared with the last
        // kept point.
        if (fix.accuracyMeters > MAX_ACCURACY_M) return
        val s = sensors()
        rec.points += RidePoint(
            fix.position.lat, fix.position.lon,
            fix.altitudeMeters, timeMs, fix.speedMps,
            s?.heartRate, s?.cadenceRpm, s?.powerWatts
        )
        // Sauvegarde périodique du brouillon.
        if (rec.points.size % SAVE_EVERY == 0) saveInProgress()
    }

    /** Termine l'enregistrement et le persiste. Renvoie le résumé (null si trop court). */
    fun stopRecording(): RideSummary? {
        val rec = recording ?: return null
        // The recording and its draft are cleared before the length check, so a too-short ride
        // leaves nothing behind.
        recording = null
        inProgressFile.delete()
        val stats = RideMath.stats(rec.points)
        if (stats.distanceMeters < MIN_RIDE_M) {
            DebugLog.d(TAG, "Sortie trop courte (${stats.distanceMeters.toInt()} m), non enregistrée")
            return null
        }
        val ride = Ride(rec.id, rec.name, rec.startedAt, rec.profile, rec.points.toList(), stats, rec.bikeId)
        File(dir, "${ride.id}.json").writeText(json.encodeToString(Ride.serializer(), ride))
        DebugLog.d(TAG, "Sortie enregistrée : ${stats.distanceMeters.toInt()} m, ${rec.points.size} points")
        _rides.value = scan()
        // The summary comes from a rescan. If the new file does not decode, this returns null and
        // finished is not set.
        val summary = _rides.value.firstOrNull { it.id == ride.id }
        if (summary != null) _finished.value = summary
        return summary
    }

    /** Charge une sortie complète (tracé compris). */
    fun get(id: String): Ride? {
        val f = File(dir, "$id.json")
        if (!f.isFile) return null
        return runCatching { json.decodeFromString(Ride.serializer(), f.readText()) }.getOrNull()
    }

    fun delete(id: String) {
        File(dir, "$id.json").delete()
        _rides.value = scan()
    }

    /** Renomme une sortie existante (réécrit le fichier JSON). */
    fun rename(id: String, name: String) {
        val ride = get(id) ?: return
        val f = File(dir, "$id.json")
        f.writeText(json.encodeToString(Ride.serializer(), ride.copy(name = name)))
        _rides.value = scan()
    }

    /** Enregistre une trace importée comme sortie ([trackPoints], à défaut les points de [route]). */
    fun save(name: String, route: List<fr.garvolin.app.routing.LatLon>, trackPoints: List<RidePoint>): Ride {
        val points = trackPoints.ifEmpty { route.map { RidePoint(it.lat, it.lon, null, System.currentTimeMillis(), null) } }
        val ride = Ride(UUID.randomUUID().toString(), name, points.firstOrNull()?.time ?: System.currentTimeMillis(), "GPX", points, RideMath.stats(points), activeBikeId())
        File(dir, "${ride.id}.json").writeText(json.encodeToString(Ride.serializer(), ride))
        _rides.value = scan()
        return ride
    }

    /**
     * Exporte la sortie au format GPX et renvoie le fichier produit.
     * null si la sortie est introuvable.
     */
    fun exportGpx(id: String): File? {
        val ride = get(id) ?: return null
        // Only letters, digits, space, underscore and hyphen are kept. "Tour: Lyon/Paris" becomes
        // "Tour LyonParis". Rides with the same cleaned name overwrite one export file.
        val safeName = ride.name.replace(Regex("[^\\p{L}\\p{N} _-]"), "").trim().ifEmpty { "sortie" }
        val out = File(exportDir, "$safeName.gpx")
        out.writeText(RideMath.toGpx(ride))
        return out
    }

    private companion object {
        const val TAG = "Rides"
        const val MIN_STEP_M = 5.0           // espacement mini entre points enregistrés
        const val MAX_GAP_MS = 15_000L       // intervalle mini entre deux points (à l'arrêt)
        const val MAX_ACCURACY_M = 40.0      // on jette les pires fix GPS
        const val MIN_RIDE_M = 300.0         // en dessous, la sortie n'est pas gardée
        const val SAVE_EVERY = 20            // sauvegarde le brouillon tous les N points
        const val RESUME_WINDOW_MS = 60 * 60_000L // reprise auto dans l'heure après un arrêt
    }

    /** Brouillon persisté de l'enregistrement en cours. */
    @Serializable
    private data class SavedRecording(
        val id: String,
        val name: String,
        val profile: String,
        val startedAt: Long,
        val points: List<RidePoint>,
        val bikeId: String? = null
    )
}

package fr.garvolin.app.live

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.location.Fix
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Partage de position en direct : le téléphone envoie périodiquement sa position
 * à un relais HTTP. Un identifiant aléatoire est généré pour la session.
 *
 * Côté envoi, l'appli pousse au plus une position toutes les [SEND_INTERVAL_MS].
 */
class LiveShareRepository(
    private val http: OkHttpClient,
    private val serverUrl: String,
    private val scope: CoroutineScope,
) {
    private val _session = MutableStateFlow<LiveSession?>(null)
    val session: StateFlow<LiveSession?> = _session.asStateFlow()

    private var lastSentAt: Long = 0L
    private var destination: String? = null

    val isConfigured: Boolean get() = serverUrl.isNotBlank()

    /** Démarre (ou renvoie) la session de partage. Null si le serveur n'est pas configuré. */
    fun start(destinationName: String?): LiveSession? {
        if (!isConfigured) return null
        // An existing session is returned as is, and its destination is not replaced by the new
        // name.
        _session.value?.let { return it } // déjà en cours
        val id = randomId()
        destination = destinationName
        // Resetting to zero makes the first fix after start pass the interval check, so a point
        // goes out at once.
        lastSentAt = 0L
        val s = LiveSession(id = id, url = "${serverUrl.trimEnd('/')}/live/$id")
        _session.value = s
        DebugLog.d(TAG, "Partage en direct démarré")
        return s
    }

    /** Envoie un point si l'intervalle est respecté. */
    fun onFix(fix: Fix, remainingMeters: Double?, remainingSeconds: Double?) {
        val now = System.currentTimeMillis()
        // Fixes inside the 15 s window are dropped, not queued.
        if (now - lastSentAt < SEND_INTERVAL_MS) return
        lastSentAt = now
        // The ETA is absolute epoch millis: 600 s remaining at now = T gives T + 600000.
        val eta = remainingSeconds?.let { now + (it * 1000).toLong() }
        send(fix, remainingMeters, eta, ended = false)
    }

    /** Envoie le dernier point et clôt la session. [lastFix] = dernier point connu. */
    fun stop(lastFix: Fix?) {
        if (_session.value == null) return
        // This must run before the session is cleared, because send returns without posting once
        // the session is null.
        lastFix?.let { send(it, null, null, ended = true) }
        _session.value = null
        DebugLog.d(TAG, "Partage en direct arrêté")
    }

    private fun send(fix: Fix, remaining: Double?, eta: Long?, ended: Boolean) {
        // The session is read now, so a request launched before stop still posts to its URL.
        val s = _session.value ?: return
        val body = buildJsonObject {
            put("lat", fix.position.lat)
            put("lon", fix.position.lon)
            fix.speedMps?.let { put("speed", it) }
            remaining?.let { put("remaining", it) }
            eta?.let { put("eta", it) }
            destination?.let { put("dest", it) }
            put("ended", ended)
        }.toString()
        scope.launch(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url(s.url)
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()
                // The status is not checked. Closing the response releases the connection.
                http.newCall(req).execute().close()
            } catch (e: Throwable) {
                // Failures are only logged. The point is not retried.
                DebugLog.w(TAG, "Envoi de position échoué : ${e.message}")
            }
        }
    }

    private fun randomId(): String {
        val chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val rnd = SecureRandom()
        return (1..16).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
    }

    private companion object {
        const val TAG = "LiveShare"
        const val SEND_INTERVAL_MS = 15_000L
    }
}

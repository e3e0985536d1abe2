package fr.garvolin.app.navigation

import android.content.Context
import fr.garvolin.app.debug.DebugLog
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Persistance du trajet en cours dans un fichier ; [load] le rend s'il n'est pas trop ancien.
 */
class NavSessionStore(context: Context) {

    private val file = File(context.filesDir, "nav_session.json")
    /**
     * Extra fields in the file do not stop decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun save(session: NavSession) {
        // Write failures are only logged; save never throws.
        runCatching { file.writeText(json.encodeToString(NavSession.serializer(), session)) }
            .onFailure { DebugLog.e(TAG, "Sauvegarde de la navigation impossible", it) }
    }

    /** La session sauvegardée si elle a moins de [maxAgeMs] ; sinon elle est effacée. */
    fun load(maxAgeMs: Long = MAX_AGE_MS): NavSession? {
        if (!file.exists()) return null
        val session = runCatching { json.decodeFromString(NavSession.serializer(), file.readText()) }.getOrNull()
        // An unreadable or expired file is deleted so it is not read again. Age equal to the limit
        // counts as expired: 6 h = 21,600,000 ms.
        if (session == null || System.currentTimeMillis() - session.savedAt >= maxAgeMs) {
            clear()
            return null
        }
        return session
    }

    fun clear() {
        file.delete()
    }

    private companion object {
        const val TAG = "NavSession"
        const val MAX_AGE_MS = 6 * 60 * 60 * 1000L
    }
}

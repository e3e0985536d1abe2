package fr.garvolin.app.debug

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Journal de bord applicatif : tout passe par **Logcat** et, en parallèle, par un flux
 * observable des dernières entrées.
 */
object DebugLog {

    data class Entry(
        val time: Long,
        val level: Char,
        val tag: String,
        val message: String,
    )

    /**
     * Once the list exceeds 300, the oldest entries drop off, so the 301st log evicts the first.
     */
    private const val MAX_ENTRIES = 300

    /**
     * Optionnel, branché par [fr.garvolin.app.debug.RemoteReporter] : chaque ligne y est
     * acheminée vers le serveur en temps réel.
     */
    @Volatile
    var sink: ((Entry) -> Unit)? = null

    // Mise à jour sous compareAndSet : deux logs concurrents ne se perdent pas l'un l'autre.
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())

    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    fun d(tag: String, message: String) = add('D', tag, message)
    fun w(tag: String, message: String) = add('W', tag, message)
    /**
     * The stack trace is folded into the message so that both the flow and the sink carry it.
     */
    fun e(tag: String, message: String, error: Throwable? = null) =
        add('E', tag, if (error != null) "$message\n${Log.getStackTraceString(error)}" else message)

    private fun add(level: Char, tag: String, message: String) {
        when (level) {
            'W' -> Log.w(tag, message)
            'E' -> Log.e(tag, message)
            else -> Log.d(tag, message)
        }
        val entry = Entry(System.currentTimeMillis(), level, tag, message)
        // update may rerun this lambda under contention, so it must stay free of side effects.
        // takeLast keeps the list at no more than MAX_ENTRIES.
        _entries.update { (it + entry).takeLast(MAX_ENTRIES) }
        sink?.invoke(entry)  // hors du update : ne rejoue pas si la modification est reéssayée
    }
}

package fr.garvolin.app.debug

import android.content.Context
import android.os.Build
import android.util.Log
import fr.garvolin.app.BuildConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Acheminement des traces vers le serveur [serverUrl] :
 *
 * - chaque [DebugLog] est poussé en direct ;
 * - un crash non rattrapé est envoyé **dans la foulée**, et de toute façon gardé sur
 *   l'appareil (`last_crash.txt`).
 */
class RemoteReporter(
    context: Context,
    private val serverUrl: String,
    scope: CoroutineScope,
) {

    private val crashFile = File(context.filesDir, "last_crash.txt")

    private val http = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .build()

    /**
     * Bounded at 500 entries: when it is full, the sink's trySend fails and the entry is dropped,
     * so a slow server never blocks a caller of DebugLog.
     */
    private val queue = Channel<DebugLog.Entry>(capacity = 500)

    private val device = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"

    init {
        install(scope)
    }

    /** Le dernier crash laissé sur le disque, ou null s'il n'y en a pas. */
    val lastCrash: String?
        get() = if (crashFile.exists()) crashFile.readText() else null

    fun clearLastCrash() {
        crashFile.delete()
    }

    private fun install(scope: CoroutineScope) {
        // trySend never suspends, so any thread, including the main one, can log without waiting
        // on the network.
        DebugLog.sink = { queue.trySend(it) }

        // Un seul collecteur pour tout le journal : les envois partent dans l'ordre.
        scope.launch(Dispatchers.IO) {
            for (entry in queue) {
                val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.FRANCE).format(Date(entry.time))
                val line = "$time ${entry.level}/${entry.tag}: ${entry.message}"
                post("/log", line)
            }
        }

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            val report = buildString {
                appendLine("Appareil : $device — GarvoLin ${BuildConfig.VERSION_NAME}")
                appendLine("Thread : ${thread.name}")
                appendLine(Log.getStackTraceString(error))
                appendLine("--- Derniers journaux ---")
                DebugLog.entries.value.takeLast(40).forEach { appendLine("${it.level}/${it.tag}: ${it.message}") }
            }
            // Synchrone : le processus meurt juste après ce gestionnaire.
            runCatching { crashFile.writeText(report) }
            // The post runs on its own thread because the crash may happen on the main thread,
            // where Android forbids network calls. The 3 s join caps how long the dying process
            // waits. The file is already written if the post fails.
            val sender = Thread { post("/crash", report) }
            sender.start()
            sender.join(3_000)
            // Chaining to the previous handler keeps the platform's normal crash handling after
            // the report.
            previous?.uncaughtException(thread, error)
        }

        // The sink is already installed here, so this line also reaches the server.
        DebugLog.d("Debug", "Démarrage sur $device, serveur de dev $serverUrl")
    }

    private fun post(path: String, text: String) {
        val body = buildJsonObject {
            put("device", device)
            put("text", text)
        }.toString()
        runCatching {
            http.newCall(
                Request.Builder()
                    .url("${serverUrl.trimEnd('/')}$path")
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build(),
            ).execute().close()
        }  // l'absence de serveur ne doit jamais faire planter l'app
    }
}

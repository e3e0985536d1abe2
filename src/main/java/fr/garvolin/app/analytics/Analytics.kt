package fr.garvolin.app.analytics

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import fr.garvolin.app.BuildConfig
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.navigation.NavState
import fr.garvolin.app.settings.SettingsRepository
import fr.garvolin.app.widget.QuickWidget
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Statistiques d'usage anonymes, soumises au consentement (réglage statsEnabled).
 * Désactivé si aucune URL de serveur n'est fournie : rien n'est alors envoyé.
 *
 *  - les événements sont envoyés par POST sur `{serverUrl}/t` ;
 *  - `install_id` : identifiant aléatoire (UUID sans tirets) stocké localement ;
 *  - `features` : sous-ensemble de watch, pip, crash_alert, widget ;
 *  - file persistée dans les SharedPreferences, plafonnée à 300 événements
 *    (les plus anciens sont retirés) ;
 *  - l'envoi (au plus 100 par lot) a lieu 20 s après le premier événement en attente ;
 *  - réussite ou 400 : le lot quitte la file ; sinon il est conservé pour un
 *    nouvel essai.
 */
class Analytics(
    private val context: Context,
    private val http: OkHttpClient,
    serverUrl: String,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
    private val watchConnected: () -> Boolean,
) {

    private val endpoint: String? =
        serverUrl.trimEnd('/').takeIf { it.isNotBlank() }?.let { "$it/t" }

    private val prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE)
    private val json = Json {
        ignoreUnknownKeys = true
        // Null prop or value fields are left out of the JSON rather than written as null.
        explicitNulls = false
    }
    private val queue = ArrayList<StatEvent>()
    private var flushJob: Job? = null

    /** Identifiant aléatoire de l'installation, créé et mémorisé au premier accès. */
    val installId: String by lazy {
        // Dashes are removed, so the id is 32 hex characters.
        prefs.getString("iid", null) ?: UUID.randomUUID().toString().replace("-", "")
            .also { prefs.edit().putString("iid", it).apply() }
    }

    /** S'éteint s'il n'y a pas de serveur ou pas de consentement : aucune connexion n'est ouverte. */
    private val enabled: Boolean
        get() = endpoint != null && settings.current.statsEnabled

    // Restaurer un éventuel buffer laissé par une exécution précédente : il sera
    // rejoint par les événements de ce démarrage.
    init {
        // If the stored queue cannot be decoded, it is ignored and the queue starts empty instead
        // of the constructor failing.
        runCatching {
            prefs.getString("queue", null)?.let {
                queue.addAll(json.decodeFromString(ListSerializer(StatEvent.serializer()), it))
            }
        }
    }

    /**
     * Point d'entrée au lancement : signale un crash de l'exécution précédente,
     * pose le handler d'exceptions non gérées puis émet open. Le drapeau crash
     * est écrit par commit synchrone pour être enregistré avant l'arrêt du processus.
     */
    fun onAppStart() {
        // Drapeau remis à zéro pour ne signaler le crash qu'une seule fois.
        if (prefs.getBoolean("crashed", false)) {
            prefs.edit().putBoolean("crashed", false).apply()
            event("crash")
        }

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { prefs.edit().putBoolean("crashed", true).commit() }
            // The previous handler is chained so the platform's normal crash handling still runs
            // after the flag is written.
            previous?.uncaughtException(thread, error)
        }

        event("open")
    }

    fun event(name: String, prop: String? = null, value: Double? = null) {
        if (!enabled) return
        synchronized(queue) {
            // At 300 events, the oldest is dropped before the append, so the size stays at 300.
            if (queue.size >= MAX_QUEUE) queue.removeAt(0)
            queue += StatEvent(name, prop, 1, value)
            persist()
        }
        scheduleFlush()
    }

    /**
     * Émet nav_end à chaque fin de navigation, d'après les transitions
     * Active→Arrived (done) et Active→Idle (stopped), avec la distance en km.
     */
    fun follow(state: StateFlow<NavState>): Job = scope.launch {
        // L'état courant sert de point de départ : aucune transition n'est émise pour lui.
        var previous = state.value
        state.collect { now ->
            val p = previous
            // Distances are in km, so a 12_500.0 m route gives 12.5. An Idle transition with no
            // progress reports 0.0.
            if (p is NavState.Active) when (now) {
                is NavState.Arrived ->
                    event("nav_end", "done", now.route.distanceMeters / 1_000)
                is NavState.Idle ->
                    event(
                        "nav_end", "stopped",
                        (p.progress?.distanceAlongMeters ?: 0.0) / 1_000,
                    )
                else -> Unit
            }
            previous = now
        }
    }

    /** Vide la file et sa copie persistée. */
    fun clear() = synchronized(queue) {
        queue.clear()
        persist()
    }

    /**
     * Callers hold the queue lock. apply() writes asynchronously.
     */
    private fun persist() {
        prefs.edit()
            .putString(
                "queue",
                json.encodeToString(ListSerializer(StatEvent.serializer()), queue.toList()),
            )
            .apply()
    }

    // Synchronized: event() on the main thread and a finishing flush on the IO pool both call it.
    @Synchronized
    private fun scheduleFlush() {
        // Un seul envoi planifié à la fois : les événements suivants rejoignent l'envoi en attente.
        if (flushJob?.isActive == true) return
        // IO dispatcher because flush() blocks on execute().
        flushJob = scope.launch(Dispatchers.IO) {
            delay(FLUSH_DELAY_MS)
            flush()
        }
    }

    /** Fonctionnalités actives, calculées à chaque envoi (réglages actuels). */
    private fun features(): List<String> = buildList {
        val s = settings.current
        if (s.pipEnabled) add("pip")
        if (s.crashDetection) add("crash_alert")
        if (watchConnected()) add("watch")
        // If the widget lookup throws, it counts as no widget placed.
        if (runCatching {
                AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, QuickWidget::class.java))
                    .isNotEmpty()
            }.getOrDefault(false)
        ) add("widget")
    }

    private fun flush() {
        // Consentement retiré entre-temps : la file est vidée sans envoi.
        val url = endpoint ?: return
        if (!enabled) return clear()
        // A copy of at most 100 events is taken, so the request runs without holding the lock.
        val batch = synchronized(queue) { queue.take(MAX_BATCH) }
        if (batch.isEmpty()) return

        val body = json.encodeToString(
            StatBatch.serializer(),
            StatBatch(
                installId, BuildConfig.VERSION_NAME, Build.VERSION.SDK_INT,
                I18n.lang.code, features(), batch,
            ),
        )
        // Un 400 retire aussi le lot (un renvoi échouerait de nouveau) ; toute autre
        // erreur, réseau comprise, conserve la file pour un nouvel essai.
        val ok = runCatching {
            http.newCall(
                Request.Builder()
                    .url(url)
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build(),
            ).execute().use { response -> response.isSuccessful || response.code == 400 }
        }.getOrDefault(false)

        if (ok) {
            synchronized(queue) {
                // Only the sent events are removed from the front, and events added during the
                // send stay queued. The cap covers a clear() that ran during the call.
                repeat(batch.size.coerceAtMost(queue.size)) { queue.removeAt(0) }
                persist()
            }
            if (synchronized(queue) { queue.isNotEmpty() }) {
                // Le job courant est encore actif : l'oublier pour pouvoir replanifier.
                flushJob = null
                scheduleFlush()
            }
        } else {
            // No retry is scheduled here. The queue is sent again once a later event() schedules a
            // flush.
            DebugLog.d(TAG, "Statistiques non envoy\u00e9es (hors ligne ?), nouvel essai plus tard")
        }
    }

    private companion object {
        const val TAG = "Stats"
        const val MAX_BATCH = 100
        const val MAX_QUEUE = 300
        const val FLUSH_DELAY_MS = 20_000L
    }
}

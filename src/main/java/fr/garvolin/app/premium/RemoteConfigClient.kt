package fr.garvolin.app.premium

import android.content.Context
import fr.garvolin.app.debug.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Récupère la configuration du relais et met en cache la dernière réussie : si la requête échoue
 * (hors-ligne…), les valeurs mises en cache s'appliquent, et en tout dernier recours les valeurs
 * embarquées dans l'app (cf. [RemoteConfigData]).
 *
 * N.B. : une config récupérée en cours de session s'applique au PROCHAIN lancement de l'app.
 */
class RemoteConfigClient(
    context: Context,
    private val http: OkHttpClient,
    private val serverUrl: String,
) {
    private val prefs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /** Dernière configuration connue : cache, sinon valeurs embarquées. */
    fun cached(): RemoteConfigData {
        val raw = prefs.getString("config", null) ?: return RemoteConfigData()
        return runCatching { json.decodeFromString<RemoteConfigData>(raw) }.getOrDefault(RemoteConfigData())
    }

    /** Récupère la configuration du relais et la met en cache. Silencieux en cas d'échec. */
    suspend fun refresh(installId: String): Unit = withContext(Dispatchers.IO) {
        if (serverUrl.isBlank()) return@withContext
        runCatching {
            val req = Request.Builder().url(serverUrl.trimEnd(*charArrayOf()) + "/config?iid=$installId").build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                val text = resp.body!!.string()
                // Valide la forme avant de cacher (un JSON inattendu tombe dans le onFailure).
                val cfg = json.decodeFromString<RemoteConfigData>(text)
                if (cfg.version != cached().version) {
                    DebugLog.d(TAG, "Nouvelle configuration v${cfg.version} (appliquée au prochain lancement)")
                }
                prefs.edit().putString("config", json.encodeToString(RemoteConfigData.serializer(), cfg)).apply()
            }
        }.onFailure { e ->
            DebugLog.d(TAG, "Configuration non récupérée : ${e.message}")
        }
    }

    private companion object {
        const val TAG = "Config"
    }
}

package fr.garvolin.app.live

import android.content.Context
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.location.Fix
import fr.garvolin.app.routing.LatLon
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sortie de groupe : position partagée via le serveur configuré.
 *  - écriture : POST /group/{code} {member, name, lat, lon, speed?} ;
 *  - lecture  : GET  /group/{code}.json → membres.
 * Code court à 6 caractères (alphabet sans ambiguïtés), identifiant membre persistant, envoi
 * périodique de la position.
 */
class GroupRideRepository(
    context: Context,
    private val http: OkHttpClient,
    private val serverUrl: String,
    private val scope: CoroutineScope,
    private val myName: () -> String,
) {
    private val prefs = context.getSharedPreferences("group", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Generated once and persisted, so the same member id is reused across launches; parse relies
     * on it to hide this device.
     */
    private val memberId: String = prefs.getString(KEY_MEMBER, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_MEMBER, it).apply() }

    private val _code = MutableStateFlow(prefs.getString(KEY_CODE, null))
    val code: StateFlow<String?> = _code.asStateFlow()

    private val _members = MutableStateFlow<List<GroupMember>>(emptyList())
    val members: StateFlow<List<GroupMember>> = _members.asStateFlow()

    private var lastSyncAt = 0L

    fun isConfigured(): Boolean = serverUrl.isNotBlank()

    /** Crée un groupe au hasard, le rejoint, et retourne son code. */
    fun create(): String = randomCode().also { join(it) }

    /** Rejoint le groupe [code] (validé : 6 car. de l'alphabet sans ambiguïtés). */
    fun join(code: String) {
        val c = code.trim().uppercase()
        // An invalid code is ignored, leaving the current group unchanged.
        if (!isValidCode(c)) return
        _code.value = c
        prefs.edit().putString(KEY_CODE, c).apply()
        lastSyncAt = 0L // pousse & tire tout de suite
        DebugLog.d(TAG, "Groupe rejoint")
    }

    fun leave() {
        _code.value = null
        _members.value = emptyList()
        prefs.edit().remove(KEY_CODE).apply()
    }

    /** Pousse la position (au plus toutes les [SYNC_MS] ms) et rafraîchit les membres. */
    fun onFix(fix: Fix) {
        val c = _code.value ?: return
        val now = System.currentTimeMillis()
        // Throttle: with SYNC_MS at 15 s, fixes at 0, 10 and 16 s push only at 0 and 16 s.
        if (!isConfigured() || now - lastSyncAt < SYNC_MS) return
        // Stamped before the request, so a failed sync still waits a full interval before
        // retrying.
        lastSyncAt = now
        val body = buildJsonObject {
            put("member", memberId)
            put("name", myName())
            put("lat", fix.position.lat)
            put("lon", fix.position.lon)
            fix.speedMps?.let { put("speed", it) }
        }.toString()
        scope.launch(Dispatchers.IO) {
            runCatching {
                // Trailing slashes are dropped so the path has a single separator before group.
                val base = "${serverUrl.trimEnd('/')}/group/$c"
                // Envoi de la position, puis lecture du groupe.
                http.newCall(
                    Request.Builder().url(base)
                        .post(body.toRequestBody("application/json".toMediaType())).build()
                ).execute().close()
                // The POST status is unchecked; on any failure members keeps its previous list.
                http.newCall(Request.Builder().url("$base.json").build()).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    // A late answer for a group left or switched meanwhile is dropped.
                    val members = parse(resp.body!!.string())
                    if (_code.value == c) _members.value = members
                }
            }.onFailure { DebugLog.w(TAG, "Synchronisation du groupe échouée : ${it.message}") }
        }
    }

    /** Tableau de membres {id, name, lat, lon, updated} → liste, sans soi-même. */
    internal fun parse(text: String): List<GroupMember> {
        // Throws on non-array text or an entry missing lat or lon; inside onFix that failure is
        // caught and logged.
        val arr = json.parseToJsonElement(text).jsonArray
        return arr.mapNotNull { el ->
            val o = el.jsonObject
            // Entries without an id are skipped, as is this device's own entry.
            val id = o["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
            if (id == memberId) return@mapNotNull null
            GroupMember(
                id = id,
                name = o["name"]?.jsonPrimitive?.content ?: "Cycliste",
                position = LatLon(
                    o["lat"]!!.jsonPrimitive.double,
                    o["lon"]!!.jsonPrimitive.double,
                ),
                updatedAt = o["updated"]?.jsonPrimitive?.long ?: 0L,
            )
        }
    }

    companion object {
        private const val TAG = "Group"
        private const val KEY_CODE = "code"
        private const val KEY_MEMBER = "member_id"
        private const val SYNC_MS = 15_000L

        // Alphabet sans ambiguïtés (pas de 0/O ni 1/I) : 32 caractères, 6 positions.
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        fun isValidCode(c: String): Boolean = c.length == 6 && c.all { it in ALPHABET }

        fun randomCode(): String {
            val r = SecureRandom()
            // 32 choices at 6 positions give 32^6 = 1,073,741,824 possible codes.
            return (1..6).map { ALPHABET[r.nextInt(ALPHABET.length)] }.joinToString("")
        }
    }
}

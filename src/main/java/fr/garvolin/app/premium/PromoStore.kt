/*
 * Redeems a promotional code with the server and keeps the returned expiry. redeem posts the
 * trimmed code off the main thread and reads the JSON reply. On success it stores the expiry and
 * the uppercased code in private preferences, then publishes the expiry through until. active
 * compares that value as text with today's ISO date, so it turns false once the date passes.
 */
package fr.garvolin.app.premium

import android.content.Context
import fr.garvolin.app.i18n.tr
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Code promotionnel. La saisie est validée par le serveur, qui renvoie la date d'expiration ;
 * celle-ci et le code sont conservés localement.
 */
class PromoStore(
    context: Context,
    private val http: OkHttpClient,
    private val serverUrl: String,
) {
    /**
     * Survives restarts: _until is seeded from here at construction, so an earlier expiry is known
     * before any call.
     */
    private val prefs = context.getSharedPreferences("promo", Context.MODE_PRIVATE)

    private val _until = MutableStateFlow(prefs.getString("until", null))
    val until: StateFlow<String?> = _until.asStateFlow()

    /** Vrai si une date d'expiration est connue et non dépassée. */
    val active: Boolean
        get() = _until.value?.let { it >= LocalDate.now().toString() } ?: false

    /** Valide un code auprès du serveur. Renvoie la date d'expiration. */
    suspend fun redeem(code: String, installId: String): Result<String> = withContext(Dispatchers.IO) {
        // Network errors and the refusal thrown below become a failed Result instead of escaping.
        runCatching {
            val body = buildJsonObject {
                put("code", JsonPrimitive(code.trim()))
                put("", JsonPrimitive(installId))
            }.toString()
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/config/redeem")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(req).execute().use { resp ->
                val json = runCatching {
                    // A missing or non-JSON body leaves json null rather than failing, so a
                    // refusal still gets the localized fallback message.
                    val text = resp.body!!.string()
                    Json.parseToJsonElement(text).jsonObject
                }.getOrNull()
                if (!resp.isSuccessful) {
                    throw IllegalStateException(
                        json?.get("error")?.jsonPrimitive?.content ?: tr("Code refusé", "Code refused")
                    )
                }
                // On success, a missing body or until field throws here, giving a failed Result
                // and leaving preferences unchanged.
                val until = json!!["until"]!!.jsonPrimitive.content
                prefs.edit()
                    .putString("until", until)
                    .putString("code", code.trim().uppercase())
                    .apply()
                // Collectors of until see the new expiry immediately.
                _until.value = until
                until
            }
        }
    }
}

/*
 * Connects the app to a Strava account through the OAuth mobile flow and uploads GPX files as
 * activities. The caller opens authorizeUri(), then passes the returned redirect to
 * handleRedirect, which exchanges the code through token(). token() stores the access token,
 * refresh token and expiry in the "strava" shared preferences. upload() later reads that state
 * through accessToken(), which refreshes it when it is close to expiring. Every HTTP exchange goes
 * through call(), which turns non-2xx answers into exceptions that the public methods catch and
 * turn into a boolean or a user message.
 */
package fr.garvolin.app.strava

import android.content.Context
import android.net.Uri
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Connecteur Strava : l'ID et le secret de l'application Strava sont fournis au constructeur.
 * Seul le scope `activity:write` est demandé : garvolin pousse une sortie fraîchement
 * enregistrée (upload d'un GPX).
 */
class StravaRepository(
    context: Context,
    private val http: OkHttpClient,
    private val clientId: String,
    private val clientSecret: String,
) {
    private val prefs = context.getSharedPreferences("strava", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The stored athlete name is exposed only when a refresh token is also stored, so a name left
     * without tokens reads as disconnected (null).
     */
    private val _athlete = MutableStateFlow(if (prefs.contains(KEY_REFRESH)) prefs.getString(KEY_ATHLETE, null) else null)
    val athlete: StateFlow<String?> = _athlete.asStateFlow()

    /**
     * Both credentials must be non-blank; nothing in this class checks this before making
     * requests.
     */
    val isConfigured: Boolean get() = clientId.isNotBlank() && clientSecret.isNotBlank()

    /** URL d'autorisation mobile Strava, redirigée vers [REDIRECT_URI]. */
    fun authorizeUri(): Uri = Uri.parse("https://www.strava.com/oauth/mobile/authorize").buildUpon()
        .appendQueryParameter("client_id", clientId)
        .appendQueryParameter("redirect_uri", REDIRECT_URI)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("approval_prompt", "auto")
        .appendQueryParameter("scope", "activity:write")
        .build()

    fun isRedirect(uri: Uri?): Boolean = uri?.scheme == "garvolin" && uri.host == "strava"

    /** Récupère `?code=` renvoyé après l'autorisation et échange contre les jetons. */
    suspend fun handleRedirect(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        // A redirect without a code means the user refused or Strava reported an error; it is
        // logged and reported as false without touching stored tokens.
        val code = uri.getQueryParameter("code")
        if (code == null) {
            DebugLog.w(TAG, "Autorisation Strava refusée : ${uri.getQueryParameter("error")}")
            return@withContext false
        }
        // Any failure inside, such as an HTTP error, a missing token field or bad JSON, becomes
        // false. The tokens are saved by token() before the name is read, so a later failure can
        // leave tokens stored.
        runCatching {
            val body = token(
                FormBody.Builder().add("code", code).add("grant_type", "authorization_code"),
            )
            val athlete = body["athlete"]?.jsonObject
            // Joins whichever of first and last name are present; if neither is present, the blank
            // result falls back to a generic account label below.
            val name = listOfNotNull(
                athlete?.get("firstname")?.jsonPrimitive?.content,
                athlete?.get("lastname")?.jsonPrimitive?.content,
            ).joinToString(" ")
            prefs.edit().putString(KEY_ATHLETE, name.ifBlank { tr("Compte Strava", "Strava account") }).apply()
            _athlete.value = name.ifBlank { tr("Compte Strava", "Strava account") }
            DebugLog.d(TAG, "Strava connecté")
        }.onFailure { DebugLog.e(TAG, "Connexion Strava échouée", it) }.isSuccess
    }

    /**
     * Charge un fichier GPX sur le compte Strava, en faisant patienter jusqu'à la fin du
     * traitement asynchrone côté Strava, avec un plafond de sécurité (6 × 2 s ≈ 12 s) — au-delà,
     * l'envoi est encore en cours mais pas perdu.
     */
    suspend fun upload(gpx: File, name: String, externalId: String): StravaUploadResult =
        withContext(Dispatchers.IO) {
            try {
                // May refresh the token over the network; a missing refresh token throws here and
                // ends in the catch below as an "Upload failed" message.
                val token = accessToken()
                // The external_id gets a "garvolin-" prefix, so sending the same ride twice can
                // come back as a duplicate error.
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", gpx.name, gpx.asRequestBody("application/gpx+xml".toMediaType()))
                    .addFormDataPart("data_type", "gpx")
                    .addFormDataPart("name", name)
                    .addFormDataPart("external_id", "garvolin-$externalId")
                    .build()
                var upload = call(
                    Request.Builder().url("$API/uploads").header("Authorization", "Bearer $token")
                        .post(body).build(),
                )
                // Each pass first checks the latest status and then waits 2 s. It then polls again
                // using the upload id; the seventh pass only checks the sixth poll's status.
                repeat(7) {
                    val error = upload["error"]?.jsonPrimitive?.content
                    // A JSON null error field has the content "null", so it is skipped rather than
                    // shown as a rejection.
                    if (error != null && error != "null") return@withContext StravaUploadResult(null, friendly(error))
                    // A numeric activity_id means processing finished and the activity exists.
                    upload["activity_id"]?.jsonPrimitive?.longOrNull?.let {
                        return@withContext StravaUploadResult(it, tr("Sortie publiée sur Strava", "Ride published on Strava"))
                    }
                    // On the last pass (index 6), the loop stops instead of waiting and polling
                    // again.
                    if (it == 6) return@repeat
                    delay(2000L)
                    // A response without an id throws, which the catch below reports as a failed
                    // upload.
                    upload = call(Request.Builder().url("$API/uploads/${upload["id"]!!.jsonPrimitive.content}")
                        .header("Authorization", "Bearer $token").build())
                }
                // Reached when no pass saw either an error or an activity id.
                StravaUploadResult(null, tr("Envoyée : Strava finit le traitement, elle apparaîtra dans quelques minutes", "Sent: Strava is processing it, it will appear in a few minutes"))
            } catch (e: Exception) {
                DebugLog.e(TAG, "Envoi Strava échoué", e)
                StravaUploadResult(null, tr("Envoi impossible : ${e.message}", "Upload failed: ${e.message}"))
            }
        }

    private fun friendly(error: String): String = when {
        error.contains("duplicate", ignoreCase = true) -> tr("Cette sortie est déjà sur Strava", "This ride is already on Strava")
        else -> tr("Strava a refusé la sortie : $error", "Strava rejected the ride: $error")
    }

    /** Jeton d'accès valide, rafraîchi au besoin. */
    private fun accessToken(): String {
        val expiresAt = prefs.getLong(KEY_EXPIRES, 0)
        // expires_at is in epoch seconds and a 60 s margin is kept. For example, with expiresAt =
        // 1000 the cached token is used only while the current time is below 940 s. A default of 0
        // always forces a refresh.
        if (System.currentTimeMillis() / 1000 < expiresAt - 60) {
            prefs.getString(KEY_ACCESS, null)?.let { return it }
        }
        val refresh = prefs.getString(KEY_REFRESH, null) ?: error(tr("compte Strava non connecté", "Strava account not connected"))
        // token() writes the new tokens to the preferences, so they are read back from there
        // instead of from its result.
        token(FormBody.Builder().add("refresh_token", refresh).add("grant_type", "refresh_token"))
        return prefs.getString(KEY_ACCESS, null) ?: error("jeton Strava manquant")
    }

    /**
     * Adds the client credentials to the given grant form and saves the returned tokens. A missing
     * access_token, refresh_token or expires_at throws. A non-numeric expires_at is stored as 0,
     * which makes the next accessToken() call refresh.
     */
    private fun token(form: FormBody.Builder): JsonObject {
        val request = Request.Builder().url("https://www.strava.com/oauth/token")
            .post(form.add("client_id", clientId).add("client_secret", clientSecret).build())
            .build()
        val body = call(request)
        prefs.edit()
            .putString(KEY_ACCESS, body["access_token"]!!.jsonPrimitive.content)
            .putString(KEY_REFRESH, body["refresh_token"]!!.jsonPrimitive.content)
            .putLong(KEY_EXPIRES, body["expires_at"]!!.jsonPrimitive.longOrNull ?: 0L)
            .apply()
        return body
    }

    private fun call(request: Request): JsonObject = http.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // Builds "HTTP <code>", plus " — <message>" when the error body is a JSON object with a
        // message field. For example, a 401 becomes "HTTP 401 — Authorization Error".
        if (!response.isSuccessful) error("HTTP ${response.code}" + runCatching { " — " + json.parseToJsonElement(text).jsonObject["message"]!!.jsonPrimitive.content }.getOrDefault(""))
        // A successful body that is not a JSON object throws here.
        json.parseToJsonElement(text).jsonObject
    }

    companion object {
        private const val TAG = "Strava"
        private const val API = "https://www.strava.com/api/v3"
        const val REDIRECT_URI = "garvolin://strava"
        /**
         * Preference keys shared by token(), accessToken() and the athlete flow; changing them
         * loses existing logins.
         */
        private const val KEY_ACCESS = "access"
        private const val KEY_REFRESH = "refresh"
        private const val KEY_EXPIRES = "expires_at"
        private const val KEY_ATHLETE = "athlete"
    }
}

/*
 * Defines the search contract for geocoding engines, plus shared helpers: one turns a JSON
 * feature's address fields into a labelled Place, and the other performs a JSON GET on the IO
 * dispatcher. The GET logs the URL without its key, sends an app User-Agent and turns every
 * exception into a GeocodingException with a bilingual message.
 */
package fr.garvolin.app.geocoding

import fr.garvolin.app.BuildConfig
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.LatLon
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Interface commune des moteurs de géocodage. */
interface Geocoder {
    suspend fun search(query: String, near: LatLon?): List<Place>
}

internal const val STRONG_MATCH = 0.75

private const val TAG = "Geocoding"

private val json = Json { ignoreUnknownKeys = true }

/**
 * Null only when the key is absent; jsonPrimitive throws for an array or object value.
 */
private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.content

/** Construit un [Place] libellé depuis les champs d'une feature (housenumber, street, …). */
internal fun JsonObject.toPlace(position: LatLon): Place {
    // E.g. housenumber 12 and street Rue Haute give 12 Rue Haute; neither gives an empty string.
    val street = listOfNotNull(str("housenumber"), str("street")).joinToString(" ")
    val name = str("name") ?: street.ifBlank { str("city").orEmpty() }
    // Blank parts and parts equal to name are dropped: with no name field, the street becomes name
    // and detail keeps only 75001 Paris, France.
    val detail = listOf(
        street,
        listOfNotNull(str("postcode"), str("city")).joinToString(" "),
        str("country").orEmpty(),
    )
        .filter { !it.isBlank() && it != name }
        .joinToString(", ")
    return Place(name = name, detail = detail, position = position)
}

/** GET JSON générique avec libellé d'erreur humain et log de debug. */
internal suspend fun getJson(http: OkHttpClient, url: HttpUrl, provider: String): JsonObject =
    withContext(Dispatchers.IO) {
        val safeUrl = url.newBuilder().removeAllQueryParameters("key").build() // ne jamais logger la clé
        DebugLog.d(TAG, "$provider GET $safeUrl")
        val request = Request.Builder().url(url).header("User-Agent", "GarvoLin/${BuildConfig.VERSION_NAME} (Android)").build()
        try {
            http.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                DebugLog.d(TAG, "$provider HTTP ${resp.code}, ${body.length} octets")
                if (!resp.isSuccessful) {
                    // An error body's JSON message field is preferred; otherwise the HTTP code is
                    // shown.
                    val msg = runCatching { json.parseToJsonElement(body).jsonObject["message"]?.jsonPrimitive?.content }.getOrNull()
                    throw GeocodingException(tr("Recherche impossible : ", "Search failed: ") +
                        (msg ?: "HTTP ${resp.code}"))
                }
                json.parseToJsonElement(body).jsonObject
            }
        } catch (e: GeocodingException) {
            DebugLog.w(TAG, e.message.orEmpty()); throw e
        } catch (e: IOException) {
            DebugLog.e(TAG, "Échec réseau", e); throw GeocodingException(tr("Recherche impossible : pas de connexion", "Search failed: no connection"), e)
        } catch (e: Exception) {
            // Also covers a body that is valid JSON but not an object.
            DebugLog.e(TAG, "Réponse illisible", e); throw GeocodingException(tr("Recherche impossible : réponse illisible", "Search failed: unreadable response"), e)
        }
    }

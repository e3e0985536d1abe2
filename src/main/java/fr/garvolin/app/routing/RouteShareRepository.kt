/*
 * Publishes a SavedRoute to a share server and loads one back by id, running both calls on the IO
 * dispatcher. share serialises the route as JSON, POSTs it to the server's routes path, reads an
 * id from the JSON reply and builds the link from the server URL and that id. fetch and idFrom
 * check ids against ID before use, and fetch turns the downloaded route into a local copy.
 * Unsuccessful HTTP statuses surface through error() as IllegalStateException.
 */
package fr.garvolin.app.routing

import android.net.Uri

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Itinéraire partagé : POST JSON de la route au serveur de partage, réouverture d'un lien
 * `garvolin://route/<id>` par GET.
 */
class RouteShareRepository(
    private val http: OkHttpClient,
    private val serverUrl: String,
) {
    /**
     * Lets server replies carry fields that SavedRoute lacks without decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun isConfigured(): Boolean = serverUrl.isNotBlank()

    /** Publie la route, renvoie le lien à partager. */
    suspend fun share(route: SavedRoute): String = withContext(Dispatchers.IO) {
        val body = json.encodeToString(SavedRoute.serializer(), route)
            .toRequestBody("application/json".toMediaType())
        val resp = http.newCall(
            Request.Builder().url(serverUrl.trimEnd(*charArrayOf()) + "/routes").post(body).build()
        ).execute()
        // use closes the response and its body even when error() throws inside the block.
        resp.use {
            if (!it.isSuccessful) error(tr("partage impossible (HTTP ${it.code})",
                "sharing failed (HTTP ${it.code})"))
            // Throws NullPointerException if the reply has no body or lacks the expected field.
            val id = json.parseToJsonElement(it.body!!.string()).jsonObject[""]!!.jsonPrimitive.content
            DebugLog.d(TAG, "Itinéraire partagé")
            serverUrl.trimEnd(*charArrayOf()) + "" + id
        }
    }

    /** Rapatrie l'itinéraire d'un id validé par [ID]. */
    suspend fun fetch(id: String): SavedRoute = withContext(Dispatchers.IO) {
        // Rejects a bad id with IllegalArgumentException before any request, so it never reaches
        // the URL path.
        require(ID.matches(id)) { "identifiant invalide" }
        val resp = http.newCall(
            Request.Builder().url(serverUrl.trimEnd(*charArrayOf()) + "/routes/$id.json").build()
        ).execute()
        resp.use {
            // A 404 gets its own expiry message, checked before the generic failure branch.
            if (it.code == 404) error(tr("ce lien a expiré", "this link has expired"))
            if (!it.isSuccessful) error("HTTP ${it.code}")
            val route = json.decodeFromString(SavedRoute.serializer(), it.body!!.string())
            // Id + date locaux : la route rapatriée devient une copie locale.
            route.copy(id = UUID.randomUUID().toString(),
                createdAt = System.currentTimeMillis())
        }
    }

    companion object {
        private const val TAG = "RouteShare"
        private val ID = Regex("")

        /** Extrait l'id d'un lien `garvolin://route/<id>` ; null si autre chose. */
        fun idFrom(uri: Uri?): String? {
            if (uri == null || uri.scheme != "garvolin" || uri.host != "route") return null
            return uri.lastPathSegment?.takeIf { ID.matches(it) }
        }
    }
}

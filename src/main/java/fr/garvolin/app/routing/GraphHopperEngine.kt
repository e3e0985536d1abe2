/*
 * Computes bike routes by posting a JSON request to a GraphHopper /route endpoint and turning each
 * returned path into a Route. route checks the key, builds the body with buildBody, sends it
 * through post and maps the reply with parse. A 400 reply to the custom-model request triggers one
 * retry without the model, and the routes record which attempt succeeded. post turns non-2xx
 * replies into the private HttpError, and route turns every failure into a RoutingException.
 */
package fr.garvolin.app.routing

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.tr
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Moteur d'itinéraire GraphHopper en ligne (HTTP POST /route).
 *
 * Stratégie « best effort » : envoi avec `custom_model` ; si le serveur répond
 * 400 (préférences incompatibles avec le profil de base), renvoi immédiat sans
 * modèle personnalisé. L'itinéraire renvoyé porte [Route.preferencesApplied]
 * en conséquence.
 */
class GraphHopperEngine(
    private val http: OkHttpClient,
    private val baseUrl: String,
    private val apiKey: String,
) : RoutingEngine {

    override val id = "graphhopper-online"
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Runs on Dispatchers.IO because post makes a blocking OkHttp execute call.
     */
    override suspend fun route(request: RouteRequest): List<Route> = withContext(Dispatchers.IO) {
        // A blank key is rejected only for the hosted graphhopper.com service; any other baseUrl
        // is called without a key parameter.
        if (apiKey.isBlank() && baseUrl.contains("graphhopper.com")) {
            throw RoutingException(
                tr(
                    "Clé API GraphHopper manquante : ajoutez graphhopper.apiKey dans local.properties.",
                    "GraphHopper API key missing: add graphhopper.apiKey to local.properties."
                )
            )
        }
        try {
            try {
                // The first attempt sends profile rules plus preference penalties, so its routes
                // are marked preferencesApplied = true.
                val root = post(buildBody(request, withCustomModel = true))
                parse(root, request.profile, preferencesApplied = true)
            } catch (e: HttpError) {
                // Only a 400 is retried, and only once; other HTTP errors, including one from the
                // retry itself, go to the outer handler.
                if (e.code == 400) {
                    DebugLog.w(TAG, "Modèle personnalisé refusé (${e.message}), nouvel essai avec le profil de base")
                    val root = post(buildBody(request, withCustomModel = false))
                    parse(root, request.profile, preferencesApplied = false)
                } else {
                    throw e
                }
            }
        } catch (e: RoutingException) {
            // These already carry a user-facing message (missing key, network failure, no route
            // found), so they pass through unchanged.
            throw e
        } catch (e: HttpError) {
            throw RoutingException(
                tr("Erreur du serveur d'itinéraires : ${e.message}", "Routing server error: ${e.message}"),
                cause = e,
            )
        } catch (e: Exception) {
            // Anything else, such as malformed JSON or a required field hit by a !! in parse, is
            // reported as an unreadable response.
            DebugLog.e(TAG, "Réponse d'itinéraire illisible", e)
            throw RoutingException(
                tr("Réponse du serveur d'itinéraires illisible", "Unreadable routing server response"),
                cause = e,
            )
        }
    }

    /**
     * Coordinates go as [lon, lat] pairs; unencoded geometry with elevation is requested, and the
     * surface and road_class details are what breakdown consumes.
     */
    private fun buildBody(req: RouteRequest, withCustomModel: Boolean): JsonObject = buildJsonObject {
        put("points", buildJsonArray {
            // GraphHopper attend [longitude, latitude]
            req.allPoints.forEach { p ->
                add(buildJsonArray { add(p.lon); add(p.lat) })
            }
        })
        put("profile", req.profile.graphHopperBase)
        put("locale", I18n.lang.code)
        put("instructions", true)
        put("calc_points", true)
        put("points_encoded", false)
        put("elevation", true)
        put("details", buildJsonArray { add("surface"); add("road_class") })
        // When alternatives also apply, the second put of ch.disable writes the same value for the
        // same key.
        if (withCustomModel) {
            put("ch.disable", true)
            put("custom_model", buildCustomModel(req.profile, req.preferences))
        }
        // Itinéraires alternatifs, uniquement pour les trajets sans étape (CH désactivé).
        if (req.alternatives && req.via.isEmpty()) {
            // With no via points the reply's paths array can hold up to three routes, and parse
            // maps each one.
            put("ch.disable", true)
            put("algorithm", "alternative_route")
            put("alternative_route.max_paths", 3)
        }
    }

    private fun post(body: JsonObject): JsonObject {
        // The key travels as a query parameter; trimEnd prevents a double slash when baseUrl ends
        // with '/'.
        val url = baseUrl.trimEnd('/') + "/route" +
            if (apiKey.isNotBlank()) "?key=$apiKey" else ""
        val httpReq = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        DebugLog.d(TAG, "POST /route profil=${body["profile"]} custom_model=${body.containsKey("custom_model")}")
        val t0 = System.currentTimeMillis()
        // Only a transport failure of execute is caught here and flagged network = true; HTTP
        // error replies arrive as responses and are handled below.
        val response = try {
            http.newCall(httpReq).execute()
        } catch (e: IOException) {
            DebugLog.e(TAG, "Échec réseau", e)
            throw RoutingException(tr("Pas de connexion au serveur d'itinéraires", "Can't reach the routing server"), cause = e, network = true)
        }
        return response.use { resp ->
            val text = resp.body?.string().orEmpty()
            DebugLog.d(TAG, "HTTP ${resp.code} en ${System.currentTimeMillis() - t0} ms, ${text.length} octets")
            if (!resp.isSuccessful) {
                // The error body is read leniently: without a JSON message field the text falls
                // back to "HTTP <code>", e.g. "HTTP 502".
                val msg = runCatching {
                    json.parseToJsonElement(text).jsonObject["message"]?.jsonPrimitive?.content
                }.getOrNull() ?: "HTTP ${resp.code}"
                DebugLog.w(TAG, "Erreur serveur : $msg")
                throw HttpError(resp.code, msg)
            }
            json.parseToJsonElement(text).jsonObject
        }
    }

    private fun parse(root: JsonObject, profile: RideProfile, preferencesApplied: Boolean): List<Route> {
        val paths = root["paths"]?.jsonArray ?: throw RoutingException(tr("Aucun itinéraire trouvé", "No route found"))
        if (paths.isEmpty()) throw RoutingException(tr("Aucun itinéraire trouvé", "No route found"))
        return paths.map { el ->
            val p = el.jsonObject
            // Géométrie [lon, lat] ou [lon, lat, altitude] selon la demande elevation
            val coords = p["points"]!!.jsonObject["coordinates"]!!.jsonArray
            val polyline = coords.map { c ->
                val a = c.jsonArray
                LatLon(a[1].jsonPrimitive.double, a[0].jsonPrimitive.double)
            }
            // Elevation is kept only when the first coordinate has three values; any later point
            // lacking a numeric third value then gets 0.0.
            val elevation: List<Double>? = coords.map { c ->
                c.jsonArray.getOrNull(2)?.jsonPrimitive?.doubleOrNull ?: 0.0
            }.let { if (coords.firstOrNull()?.jsonArray?.size == 3) it else null }

            // cum[i] is the distance in metres from the start to polyline point i; breakdown uses
            // it to turn index intervals into lengths.
            val cum = GeoMath.cumulativeDistances(polyline)

            val instructions = (p["instructions"]?.jsonArray ?: emptyList()).map { inst ->
                val o = inst.jsonObject
                // pointIndex is the first polyline index of the instruction's interval; a missing
                // sign or interval fails the whole response.
                Instruction(
                    maneuver = Maneuver.fromGraphHopperSign(o["sign"]!!.jsonPrimitive.int),
                    text = o["text"]?.jsonPrimitive?.content.orEmpty(),
                    streetName = o["street_name"]?.jsonPrimitive?.content.orEmpty(),
                    pointIndex = o["interval"]!!.jsonArray[0].jsonPrimitive.int,
                    distanceMeters = o["distance"]?.jsonPrimitive?.double ?: 0.0,
                    roundaboutExit = o["exit_number"]?.jsonPrimitive?.intOrNull,
                )
            }

            // Without details, both breakdowns come out empty.
            val details = p["details"]?.jsonObject
            Route(
                points = polyline,
                elevations = elevation,
                instructions = instructions,
                distanceMeters = p["distance"]!!.jsonPrimitive.double,
                durationSeconds = p["time"]!!.jsonPrimitive.double / 1000.0, // ms → s
                ascendMeters = p["ascend"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                descendMeters = p["descend"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                surface = breakdown(details?.get("surface")?.jsonArray, cum, WayCategories::fromGraphHopperSurface),
                wayType = breakdown(details?.get("road_class")?.jsonArray, cum, WayCategories::fromGraphHopperRoadClass),
                profile = profile,
                preferencesApplied = preferencesApplied,
            )
        }
    }

    /** Transforme des intervalles GraphHopper [from,to,valeur] en linéaire par catégorie. */
    private fun breakdown(
        intervals: JsonArray?,
        cumulative: DoubleArray,
        categorize: (String) -> String,
    ): Breakdown {
        val acc = linkedMapOf<String, Double>()
        intervals?.forEach { entry ->
            val a = entry.jsonArray
            // Clamping keeps an out-of-range interval index from reading past cumulative.
            val from = a[0].jsonPrimitive.int.coerceIn(0, cumulative.lastIndex)
            val to = a[1].jsonPrimitive.int.coerceIn(0, cumulative.lastIndex)
            val value = a[2].jsonPrimitive.content.lowercase()
            val key = categorize(value)
            // Raw values sharing a category are summed: with cum[2] = 100 and cum[5] = 350,
            // interval [2, 5, "asphalt"] adds 250 m to asphalt's category.
            acc[key] = (acc[key] ?: 0.0) + (cumulative[to] - cumulative[from])
        }
        return Breakdown(acc)
    }

    /**
     * Although it extends IOException, it is thrown after execute returns, so post's IOException
     * catch never sees it; route matches it by type for the retry.
     */
    private class HttpError(val code: Int, message: String) : IOException(message)

    private companion object {
        const val TAG = "Routing"
    }
}

private fun Double.toJson(): JsonPrimitive = JsonPrimitive(this)
private fun String.toJson(): JsonPrimitive = JsonPrimitive(this)

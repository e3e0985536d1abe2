/*
 * Turns a RouteRequest into BRouter HTTP GET calls and parses the GeoJSON answers into Route
 * objects. route starts one coroutine per alternative index supplied by BRouterParams. Each
 * coroutine calls fetch on the IO dispatcher, which builds the query, runs the call and hands the
 * body to parseGeoJson. A failure of any alternative other than index 0 is logged and dropped,
 * while an index-0 failure escapes and cancels the scope. Parsing extracts points, optional
 * elevations, a turn plan from voicehints and per-surface and per-way-type distance totals from
 * the messages table.
 */
package fr.garvolin.app.routing

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Moteur de routage cyclable BRouter : choisit le profil BRouter et transmet
 * les préférences de l'utilisateur sous forme de paramètres de requête.
 */
class BRouterEngine(
    private val http: OkHttpClient,
    private val baseUrl: String,
) : RoutingEngine {

    override val id = "brouter"

    /**
     * The capability check is delegated entirely to BRouterParams; this class adds no rule of its
     * own.
     */
    override fun supports(profile: RideProfile, preference: RoutePreference): Boolean =
        BRouterParams.supports(profile, preference)

    /**
     * Exposes the profile-to-parameter mapping from BRouterParams to the module without performing
     * any network call.
     */
    internal fun mapping(profile: RideProfile, prefs: RoutePreferences): BRouterParams.Mapping =
        BRouterParams.mapping(profile, prefs)

    /**
     * Because the calls are async children of coroutineScope, an exception rethrown for
     * alternative 0 cancels the sibling requests and propagates out of route. awaitAll keeps the
     * order of alternativeIndices.
     */
    override suspend fun route(request: RouteRequest): List<Route> = coroutineScope {
        // Alternatives interrogées en parallèle, puis élimination des quasi-doublons.
        val routes = BRouterParams.alternativeIndices(request)
            .map { idx -> async {
                // Only RoutingException is caught here. fetch converts network and parse errors
                // into that type, so those are covered, but any other exception still propagates.
                try { fetch(request, idx) } catch (e: RoutingException) {
                    if (idx == 0) throw e  // tracé principal : l'erreur est remontée
                    DebugLog.w(TAG, "Alternative $idx indisponible : ${e.message}")
                    null
                }
            } }
            .awaitAll()
            .filterNotNull()
        // With only alternative 0 succeeding, the list handed to distinct has a single element.
        BRouterParams.distinct(routes)
    }

    /**
     * OkHttp's execute blocks the thread, hence the switch to Dispatchers.IO for the whole request
     * and parse.
     */
    private suspend fun fetch(request: RouteRequest, alternativeIdx: Int): Route =
        withContext(Dispatchers.IO) {
            val params = BRouterParams.build(request, alternativeIdx)

            val url = baseUrl.toHttpUrl().newBuilder().apply {
                // addQueryParameter percent-encodes each key and value, so parameters are passed
                // in raw form.
                for ((k, v) in params) addQueryParameter(k, v)
            }.build()
            // The lonlats entry is filtered out, so coordinates never appear in this debug line.
            DebugLog.d(TAG, "GET ${params.filterKeys { it != "lonlats" }}")

            val started = System.currentTimeMillis()
            try {
                // use closes the response even when parsing or the error branch throws.
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    DebugLog.d(TAG, "HTTP ${resp.code} en ${System.currentTimeMillis() - started} ms, ${body.length} octets (alt=$alternativeIdx)")
                    // Réponse en erreur ou autre chose que du JSON : message lisible.
                    if (!resp.isSuccessful || !body.trimStart().startsWith("{")) {
                        // Only the first body line, capped at 200 characters, reaches
                        // friendlyError. An empty error body yields a blank string and so the
                        // generic message with the HTTP code.
                        val message = body.lineSequence().firstOrNull().orEmpty().take(200)
                        throw RoutingException(friendlyError(message, resp.code))
                    }
                    parseGeoJson(body, request.profile)
                }
            } catch (e: IOException) {
                DebugLog.e(TAG, "Échec réseau", e)
                // Network failures keep the IOException as cause, and only this path passes the
                // extra true argument; HTTP and parse errors do not.
                throw RoutingException(
                    tr("Pas de connexion au serveur d'itinéraires", "Can't reach the routing server"),
                    e, true,
                )
            }
        }

    companion object {
        const val PUBLIC_SERVER = "https://brouter.de/brouter"
        private const val TAG = "BRouter"
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Branches are tested in order, so a message containing both "no track found" and
         * "datafile" gets the no-route text. Example: raw "" with code 502 gives "Routing server
         * error (HTTP 502)"; with code null there is no suffix.
         */
        fun friendlyError(raw: String, code: Int? = null): String = when {
            raw.contains("not mapped", ignoreCase = true) ||
                raw.contains("no track found", ignoreCase = true) -> tr(
                "Aucun itinéraire trouvé entre ces deux points.",
                "No route found between these two points.",
            )
            raw.contains("datafile", ignoreCase = true) -> tr(
                "Zone non couverte par les données d'itinéraire.",
                "Area not covered by the routing data.",
            )
            raw.isNotBlank() -> tr(
                "Erreur du calcul d'itinéraire : $raw",
                "Route calculation error: $raw",
            )
            else -> tr("Erreur du serveur d'itinéraires", "Routing server error") +
                if (code != null) " (HTTP $code)" else ""
        }

        /**
         * Analyse le GeoJSON de BRouter : geometry.coordinates = [lon, lat, alt] ;
         * properties.voicehints = [[indexPoint, commande, sortie, distance, …], …] ;
         * properties.messages = [en-tête, ligne, …] (distance en colonne 3, tags en colonne 9) ;
         * properties["track-length" / "total-time" / "filtered ascend"] = distance totale,
         * durée, dénivelé positif.
         */
        @Throws(RoutingException::class)
        fun parseGeoJson(text: String, profile: RideProfile): Route {
            // Any exception, including null assertions from `!!` and index errors inside parse, is
            // reported as one unreadable-response RoutingException.
            return try {
                parse(json.parseToJsonElement(text).jsonObject, profile)
            } catch (e: Exception) {
                DebugLog.e(TAG, "Réponse BRouter illisible", e)
                throw RoutingException(
                    tr("Réponse du calcul d'itinéraire illisible", "Unreadable routing response"),
                    e,
                )
            }
        }

        internal fun parse(root: JsonObject, profile: RideProfile): Route {
            // Only the first feature of the collection is read; an empty features array throws and
            // is wrapped by parseGeoJson.
            val feature = root["features"]!!.jsonArray.first().jsonObject
            val props = feature["properties"]!!.jsonObject
            val coords = feature["geometry"]!!.jsonObject["coordinates"]!!
                .jsonArray.map { it.jsonArray }
            // GeoJSON stores longitude first, so components 1 and 0 are swapped into LatLon(lat,
            // lon).
            val points = coords.map { LatLon(it[1].jsonPrimitive.double, it[0].jsonPrimitive.double) }
            // Altitudes retenues seulement si les coordonnées ont trois composantes.
            val elevations = coords.map { it.getOrNull(2)?.jsonPrimitive?.doubleOrNull ?: 0.0 }
                .takeIf { coords.firstOrNull()?.size == 3 }

            // Each hint's point index is clamped into the point range and the exit number is kept
            // only when positive. A final ARRIVE at the last point is always appended after the
            // hints.
            val plan = props["voicehints"]?.jsonArray.orEmpty().map {
                val h = it.jsonArray
                val exit = h[2].jsonPrimitive.int
                Instruction(
                    maneuverFromCommand(h[1].jsonPrimitive.int),
                    "",
                    "",
                    h[0].jsonPrimitive.int.coerceIn(0, points.lastIndex),
                    h[3].jsonPrimitive.double,
                    exit.takeIf { n -> n > 0 },
                )
            } + Instruction(Maneuver.ARRIVE, "", "", points.lastIndex, 0.0)

            // Messages (en-tête puis une ligne par tronçon) : distances cumulées
            // par revêtement et par type de voie.
            val surface = LinkedHashMap<String, Double>()
            val wayType = LinkedHashMap<String, Double>()
            // drop(1) skips the header row. A row whose distance column does not parse adds 0.
            // Example: rows of 120 and 80 with the same surface give that surface 200.
            props["messages"]?.jsonArray?.drop(1)?.forEach {
                val r = it.jsonArray
                val distance = r[3].jsonPrimitive.content.toDoubleOrNull() ?: 0.0
                val tags = parseTags(r[9].jsonPrimitive.content)
                WayCategories.surfaceFromTags(tags).let { s -> surface[s] = (surface[s] ?: 0.0) + distance }
                WayCategories.wayTypeFromTags(tags).let { t -> wayType[t] = (wayType[t] ?: 0.0) + distance }
            }

            // Totals missing from properties become 0.0. Descent is computed locally from the
            // elevations and is 0.0 when there are none.
            return Route(
                points,
                elevations,
                plan,
                props.parseNumber("track-length"),
                props.parseNumber("total-time"),
                props.parseNumber("filtered ascend"),
                elevations?.let(::descend) ?: 0.0,
                Breakdown(surface),
                Breakdown(wayType),
                profile,
            )
        }

        /**
         * Reading content accepts both plain JSON numbers and numbers encoded as strings.
         */
        private fun JsonObject.parseNumber(key: String): Double =
            this[key]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0

        /** Commandes BRouter : 2/3/4 gauche (normal, léger, fort), 5/6/7 droite
         *  (normal, léger, fort), 8/17 et 9/18 serrer à gauche/droite,
         *  10/11/15 demi-tour, 13/14 rond-point, 100 arrivée, sinon tout droit. */
        fun maneuverFromCommand(cmd: Int): Maneuver = when (cmd) {
            6 -> Maneuver.SLIGHT_RIGHT
            5 -> Maneuver.RIGHT
            3 -> Maneuver.SLIGHT_LEFT
            2 -> Maneuver.LEFT
            7 -> Maneuver.SHARP_RIGHT
            4 -> Maneuver.SHARP_LEFT
            8, 17 -> Maneuver.KEEP_LEFT
            9, 18 -> Maneuver.KEEP_RIGHT
            10, 11, 15 -> Maneuver.U_TURN
            13, 14 -> Maneuver.ROUNDABOUT
            100 -> Maneuver.ARRIVE
            else -> Maneuver.CONTINUE
        }

        /** Tags des messages BRouter : paires `clé=valeur` séparées par des espaces. */
        fun parseTags(s: String): Map<String, String> =
            s.split(' ').mapNotNull { pair ->
                val i = pair.indexOf('=')
                // i > 0 discards tokens without '=' and tokens beginning with '='. "a=b=c" yields
                // "a" to "b=c", and for a repeated key toMap keeps the last value.
                if (i > 0) pair.substring(0, i) to pair.substring(i + 1) else null
            }.toMap()

        /** Dénivelé négatif cumulé. */
        fun descend(elevations: List<Double>): Double =
            GeoMath.climbTotals(elevations).second
    }
}

package fr.garvolin.app.hazards

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.Route
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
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
 * # Danger signals — community pool
 *
 * Cyclists report dangers and the pool is shared through the `/hazards` endpoint of [serverUrl]:
 * hazards near a route are fetched, new ones can be reported and existing ones marked gone.
 *
 * Proximity to the route is computed on the raw polyline (see [onRoute]).
 */
class HazardRepository(
    private val http: OkHttpClient,
    private val serverUrl: String,
    private val scope: CoroutineScope,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val _hazards = MutableStateFlow<List<Hazard>>(emptyList())
    val hazards: StateFlow<List<Hazard>> = _hazards.asStateFlow()

    val isConfigured: Boolean get() = serverUrl.isNotBlank()

    /**
     * Reloads the hazards **near the route**: requests those inside the route's bbox
     * (+ ~1 km margin) and replaces the current list with the result.
     */
    fun refreshAround(route: Route) {
        if (!isConfigured || route.points.isEmpty()) return
        val margin = 0.01 // ~1 km
        val w = route.points.minOf { it.lon } - margin
        val e = route.points.maxOf { it.lon } + margin
        val s = route.points.minOf { it.lat } - margin
        val n = route.points.maxOf { it.lat } + margin
        scope.launch(Dispatchers.IO) {
            val result = runCatching {
                val base = serverUrl.trimEnd(*charArrayOf())
                val bbox = String.format(Locale.US, "", w, s, e, n)
                val url = "$base/hazards?bbox=$bbox"
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    check(resp.isSuccessful) { "HTTP ${resp.code}" }
                    parse(resp.body!!.string())
                }
            }
            result.onSuccess {
                _hazards.value = it
                if (it.isNotEmpty()) DebugLog.d(TAG, "${it.size} danger(s) signalé(s) autour de l'itinéraire")
            }.onFailure { DebugLog.w(TAG, "Signalements indisponibles : ${it.message}") }
        }
    }

    /**
     * Parses the /hazards response, ignoring any unknown type. Pure, therefore testable without
     * the network.
     */
    internal fun parse(text: String): List<Hazard> =
        json.parseToJsonElement(text).jsonArray.mapNotNull { el ->
            val o = el.jsonObject
            val type = HazardType.of(o["type"]?.jsonPrimitive?.content ?: "") ?: return@mapNotNull null
            Hazard(
                id = o[""]!!.jsonPrimitive.content,
                type = type,
                position = LatLon(o["lat"]!!.jsonPrimitive.double, o["lon"]!!.jsonPrimitive.double),
                createdAt = o["created"]?.jsonPrimitive?.long ?: 0L,
            )
        }

    /** Reports a danger to the shared pool; it is added locally once the server accepts it. */
    fun report(type: HazardType, at: LatLon) {
        if (!isConfigured) return
        val body = buildJsonObject {
            put("lat", at.lat)
            put("lon", at.lon)
            put("type", type.code)
        }.toString()
        scope.launch(Dispatchers.IO) {
            val result = runCatching {
                val url = serverUrl.trimEnd(*charArrayOf()) + "/hazards"
                http.newCall(Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { resp ->
                    check(resp.isSuccessful) { "HTTP ${resp.code}" }
                    json.parseToJsonElement(resp.body!!.string()).jsonObject[""]!!.jsonPrimitive.content
                }
            }
            result.onSuccess { id ->
                _hazards.update { it + Hazard(id, type, at, System.currentTimeMillis()) }
                DebugLog.d(TAG, "Danger signalé : ${type.label}")
            }.onFailure { DebugLog.w(TAG, "Signalement échoué : ${it.message}") }
        }
    }

    /** The hazard is gone: removed locally, then reported as gone to the server (best-effort). */
    fun markGone(hazard: Hazard) {
        _hazards.update { list -> list.filterNot { it.id == hazard.id } }
        if (!isConfigured) return
        scope.launch(Dispatchers.IO) {
            runCatching {
                val url = serverUrl.trimEnd(*charArrayOf()) + "/hazards/${hazard.id}/gone"
                http.newCall(Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build()).execute().close()
            }
        }
    }

    companion object {
        private const val TAG = "Hazards"

        /**
         * Hazards within [maxOffsetMeters] of the route (default 30 m), each with the curvilinear
         * distance to the route start, sorted by that distance.
         */
        fun onRoute(route: Route, hazards: List<Hazard>, maxOffsetMeters: Double = 30.0): List<RouteHazard> {
            if (route.points.size < 2 || hazards.isEmpty()) return emptyList()
            val cumulative = GeoMath.cumulativeDistances(route.points)
            return hazards.mapNotNull { h ->
                var bestOffset = Double.MAX_VALUE
                var bestAlong = 0.0
                for (i in 0 until route.points.lastIndex) {
                    val (t, d) = GeoMath.projectOnSegment(h.position, route.points[i], route.points[i + 1])
                    if (d < bestOffset) {
                        bestOffset = d
                        bestAlong = cumulative[i] + (cumulative[i + 1] - cumulative[i]) * t
                    }
                }
                if (bestOffset <= maxOffsetMeters) RouteHazard(h, bestAlong) else null
            }.sortedBy { it.alongMeters }
        }
    }
}

package fr.garvolin.app.trip

import fr.garvolin.app.BuildConfig
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.LatLon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Finds what is around a chosen stage-end point — the probable town
 * (reverse geocoding) and accommodation/transport services, via Photon:
 *  - camping: forward search "camp" with OSM filter tourism:camp_site;
 *  - hotels: forward search "hotel" with OSM filter tourism:hotel;
 *  - stations: forward search seeded with the town name (or "gare" when
 *    unknown) with OSM filter railway:station.
 *
 * Networking runs off the main thread ([around] switches to IO); failures
 * are swallowed inside [around].
 */
class StageServices(
    private val http: OkHttpClient,
    private val baseUrl: String = BuildConfig.PHOTON_BASE_URL,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Probable town (null if unknown) + up to 3 nearest services per kind,
     *  within a kind-specific radius. Never throws. */
    suspend fun around(p: LatLon): StageEnd = withContext(Dispatchers.IO) {
        // The town comes first because the station search is seeded with it; a failed lookup
        // yields null.
        val town = runCatching { reverse(p) }.getOrNull()
        // Each kind is wrapped on its own, so one failing search leaves the other kinds in place.
        val services = buildList {
            addAll(
                runCatching {
                    search("camp", "tourism:camp_site", p, NearbyService.Kind.CAMPING, 8_000.0)
                }.getOrDefault(emptyList()),
            )
            addAll(
                runCatching {
                    search("hotel", "tourism:hotel", p, NearbyService.Kind.HOTEL, 5_000.0)
                }.getOrDefault(emptyList()),
            )
            addAll(
                runCatching {
                    // Without a town, the generic word "gare" seeds the station query instead.
                    search(town ?: "gare", "railway:station", p, NearbyService.Kind.STATION, 8_000.0)
                }.getOrDefault(emptyList()),
            )
        }
        StageEnd(town, services)
    }

    /** GET a Photon endpoint and return its GeoJSON feature objects. */
    private fun get(url: HttpUrl): List<JsonObject> {
        val request = Request.Builder().url(url).header("User-Agent", "GarvoLin (Android)").build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val body = resp.body!!.string()
            return json.parseToJsonElement(body)
                .jsonObject["features"]!!
                .jsonArray
                .map { it.jsonObject }
        }
    }

    /** Reverse geocode point → probable town name, or null if unknown. */
    private fun reverse(p: LatLon): String? {
        val url = "${baseUrl}reverse".toHttpUrl().newBuilder()
            .addQueryParameter("lat", p.lat.toString())
            .addQueryParameter("lon", p.lon.toString())
            .build()
        // Only the first reverse-geocoding feature is used.
        val f = get(url).firstOrNull() ?: return null
        val props = f["properties"]?.jsonObject ?: return null
        // Most specific settlement wins: city, then town, then village, then the bare name.
        return (props["city"] ?: props["town"] ?: props["village"] ?: props["name"])
            ?.jsonPrimitive?.content
    }

    /**
     * Forward search seeded with [q], restricted by [osmTag], bounded to
     * [radiusMeters] of [p]; returns up to 3 nearest hits.
     */
    private fun search(
        q: String,
        osmTag: String,
        p: LatLon,
        kind: NearbyService.Kind,
        radiusMeters: Double,
    ): List<NearbyService> {
        // lat/lon only bias Photon's ranking and limit caps hits at 5, so the radius is enforced
        // by the filter below; fewer than 3 may remain.
        val url = "${baseUrl}api/".toHttpUrl().newBuilder()
            .addQueryParameter("q", q)
            .addQueryParameter("osm_tag", osmTag)
            .addQueryParameter("lat", p.lat.toString())
            .addQueryParameter("lon", p.lon.toString())
            .addQueryParameter("limit", "5")
            .build()
        return get(url).mapNotNull { f ->
            val coords = f["geometry"]!!.jsonObject["coordinates"]!!.jsonArray
            // GeoJSON coordinates are [lon, lat], so index 1 is latitude.
            val at = LatLon(coords[1].jsonPrimitive.double, coords[0].jsonPrimitive.double)
            // Unnamed features are dropped.
            val name = f["properties"]?.jsonObject?.get("name")?.jsonPrimitive?.content ?: return@mapNotNull null
            NearbyService(kind, name, GeoMath.distance(p, at)).takeIf { it.distanceMeters <= radiusMeters }
        }.sortedBy { it.distanceMeters }.take(3)
    }

}

/*
 * Replacement for the geocoders: the BAN address search (BAN_BASE_URL, GET ?q=&limit=&lat=&lon=)
 * and Photon (PHOTON_BASE_URL: GET api/?q=&lang=&limit=&lat=&lon=&osm_tag=, GET reverse?lat=&lon=).
 * It searches the small list of French places in data/places.json: a place matches when each word
 * of the query starts a word of its name, town or postcode (case and accents ignored), and is
 * scored by how well its name matches and how near it is to lat/lon; answers are GeoJSON features.
 */
package fr.garvolin.stubs.server

import java.io.File
import java.text.Normalizer
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class Places(file: File) {
    private class Place(val o: JsonObject) {
        fun str(k: String) = o[k]?.jsonPrimitive?.content
        val name = str("name")!!
        val lat = o["lat"]!!.jsonPrimitive.double
        val lon = o["lon"]!!.jsonPrimitive.double
        /** OSM tag key:value, e.g. place:city, highway:residential, tourism:hotel, railway:station. */
        val osm = str("osm")!!
        val words = norm(listOfNotNull(name, str("city"), str("postcode")).joinToString(" ")).split(' ')
    }

    private val places = Json.parseToJsonElement(file.readText()).jsonArray.map { Place(it.jsonObject) }

    fun handle(c: Call): Reply? = when (c.path) {
        "/ban/search" -> ban(c)
        "/photon/api", "/photon/api/" -> photon(c)
        "/photon/reverse" -> reverse(c)
        else -> null
    }

    /** BAN holds addresses only: towns and streets. */
    private fun ban(c: Call): Reply {
        val q = c.query["q"]?.trim().orEmpty()
        if (q.length < 3) return errorReply(400, "q must contain at least 3 characters")
        val found = search(q, c, places.filter { it.osm.startsWith("place:") || it.osm.startsWith("highway:") })
        // The real BAN answer also carries version, query, limit, attribution and licence at the
        // top, and id, citycode, context, importance, x and y in each feature's properties. This
        // stub leaves all of these out. Its type is only ever municipality or street, never
        // housenumber or locality.
        return collection(found) { p, score ->
            put("label", listOfNotNull(p.name, p.str("postcode"), p.str("city")).joinToString(" ").takeIf { p.str("city") != null } ?: p.name)
            put("score", score)
            put("name", p.name)
            put("type", if (p.osm.startsWith("place:")) "municipality" else "street")
            p.str("postcode")?.let { put("postcode", it) }
            put("city", p.str("city") ?: p.name)
        }
    }

    private fun photon(c: Call): Reply {
        val q = c.query["q"]?.trim().orEmpty()
        if (q.isEmpty()) return errorReply(400, "missing search term 'q'")
        // osm_tag key:value keeps that tag only, a bare key keeps every value of it.
        val tag = c.query["osm_tag"]
        // Photon also accepts negated filters such as !tourism or tourism:!information, and
        // several osm_tag parameters at once. Here a negated filter matches no place, and only one
        // osm_tag value reaches the handler.
        val candidates = if (tag == null) places else places.filter { it.osm == tag || it.osm.startsWith("$tag:") }
        return collection(search(q, c, candidates)) { p, _ -> photonProperties(p) }
    }

    /** The nearest place within 15 km, with the town it lies in. */
    private fun reverse(c: Call): Reply {
        val lat = c.query["lat"]?.toDoubleOrNull()
        val lon = c.query["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null) return errorReply(400, "lat and lon expected")
        val nearest = places.map { it to distance(lat, lon, it.lat, it.lon) }.filter { it.second <= 15_000.0 }
            .minByOrNull { it.second }
        return collection(listOfNotNull(nearest?.let { it.first to 1.0 })) { p, _ -> photonProperties(p) }
    }

    private fun kotlinx.serialization.json.JsonObjectBuilder.photonProperties(p: Place) {
        val (key, value) = p.osm.split(':', limit = 2)
        put("osm_key", key)
        put("osm_value", value)
        put("name", p.name)
        for (k in listOf("housenumber", "street", "postcode", "city")) p.str(k)?.let { put(k, it) }
        // Photon gives names in the language asked by lang, and its features also carry osm_id and
        // osm_type. This stub ignores lang, always answers "France" for the country and sends
        // neither id field.
        put("country", "France")
    }

    /** Matching places, best score first, at most `limit`. */
    private fun search(q: String, c: Call, candidates: List<Place>): List<Pair<Place, Double>> {
        val query = norm(q).split(' ').filter { it.isNotEmpty() }
        val lat = c.query["lat"]?.toDoubleOrNull()
        val lon = c.query["lon"]?.toDoubleOrNull()
        val limit = c.query["limit"]?.toIntOrNull() ?: 10
        return candidates.mapNotNull { p ->
            if (query.isEmpty() || !query.all { w -> p.words.any { it.startsWith(w) } }) return@mapNotNull null
            val name = norm(p.name)
            val nameWords = name.split(' ')
            val match = when {
                name == query.joinToString(" ") -> 1.0
                name.startsWith(query.joinToString(" ")) -> 0.9
                query.all { w -> nameWords.any { it.startsWith(w) } } -> 0.8
                else -> 0.6
            }
            // Near lat/lon, a fifth of the score goes to proximity (halved at about 35 km).
            val score = if (lat == null || lon == null) match
            else 0.8 * match + 0.2 * exp(-distance(lat, lon, p.lat, p.lon) / 50_000.0)
            p to score
        }.sortedByDescending { it.second }.take(limit)
    }

    private fun collection(found: List<Pair<Place, Double>>, props: kotlinx.serialization.json.JsonObjectBuilder.(Place, Double) -> Unit) =
        json(200, buildJsonObject {
            put("type", "FeatureCollection")
            putJsonArray("features") {
                found.forEach { (p, score) ->
                    add(buildJsonObject {
                        put("type", "Feature")
                        putJsonObject("geometry") {
                            put("type", "Point")
                            put("coordinates", buildJsonArray { add(p.lon); add(p.lat) })
                        }
                        putJsonObject("properties") { props(p, score) }
                    })
                }
            }
        })

    private companion object {
        fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
            .lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
    }
}

/** Great-circle distance in metres. */
fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * 6_371_000.0 * asin(sqrt(a))
}

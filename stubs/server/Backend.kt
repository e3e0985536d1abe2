/*
 * Replacement for the app's own backend (LIVE_SHARE_URL): remote configuration, promo codes
 * (a licence server: it always refuses), usage statistics, the shared hazard pool, live position
 * sharing, group rides and shared routes. It keeps what it is sent in memory and answers from it.
 * JSON keys and paths are those the app's callers send and read, the empty "" key included.
 */
package fr.garvolin.stubs.server

import fr.garvolin.app.premium.PremiumFeature
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class Backend {
    private val hazards = LinkedHashMap<String, JsonObject>()
    private val live = HashMap<String, MutableList<JsonObject>>()
    private val groups = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private val routes = HashMap<String, String>()
    private val statBatches = ArrayList<JsonObject>()

    @Synchronized
    fun handle(c: Call): Reply? {
        val p = c.path
        val post = c.method == "POST"
        return when {
            p == "/config" -> json(200, config())
            p == "/config/redeem" && post -> redeem(c)
            p == "/t" -> if (post) stats(c) else json(200, JsonArray(statBatches))
            p == "/hazards" -> if (post) report(c) else json(200, JsonArray(hazardsIn(c.query["bbox"])))
            post && GONE.matches(p) -> {
                val id = GONE.find(p)!!.groupValues[1]
                if (hazards.remove(id) != null) ok() else errorReply(404, "unknown hazard")
            }
            LIVE.matches(p) -> livePoint(c, LIVE.find(p)!!.groupValues[1])
            GROUP.matches(p) -> GROUP.find(p)!!.groupValues.let { (_, code, ext) -> group(c, code, ext.isNotEmpty()) }
            p == "/routes" && post -> {
                if (c.jsonBody()?.get("points") !is JsonArray) return errorReply(400, "route expected")
                val id = newId()
                routes[id] = c.body
                json(201, buildJsonObject { put("", id) })
            }
            ROUTE.matches(p) -> routes[ROUTE.find(p)!!.groupValues[1]]?.let { Reply(200, it.toByteArray()) }
                ?: errorReply(404, "unknown route")
            else -> null
        }
    }

    /** No premium feature is free: each is "premium"; hazard alerts keep their free default. */
    private fun config() = buildJsonObject {
        put("version", 1)
        put("monetization", true)
        put("free_loops", 3)
        putJsonObject("features") {
            PremiumFeature.entries.forEach { putJsonObject(it.name) { put("access", "premium") } }
            putJsonObject("HAZARDS") { put("access", "free") }
        }
    }

    /** Stands for a licence server: every code is refused. */
    private fun redeem(c: Call): Reply {
        c.jsonBody() ?: return errorReply(400, "JSON expected")
        return errorReply(403, "Code inconnu ou expiré (unknown or expired code)")
    }

    /** A batch of events: {iid, v, sdk, lang, f, events}; 400 (dropped by the app) if malformed. */
    private fun stats(c: Call): Reply {
        val o = c.jsonBody()
        if (o?.get("iid") !is JsonPrimitive || o["events"] !is JsonArray) return errorReply(400, "batch expected")
        statBatches += o
        return ok()
    }

    private fun hazardsIn(bbox: String?): List<JsonObject> {
        // A bbox w,s,e,n limits the answer; without one (or unreadable), the whole pool is sent.
        val b = bbox?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 }
            ?: return hazards.values.toList()
        return hazards.values.filter {
            val lat = it["lat"]!!.jsonPrimitive.doubleOrNull!!
            val lon = it["lon"]!!.jsonPrimitive.doubleOrNull!!
            lon in b[0]..b[2] && lat in b[1]..b[3]
        }
    }

    private fun report(c: Call): Reply {
        val o = c.jsonBody()
        val lat = o?.get("lat")?.jsonPrimitive?.doubleOrNull
        val lon = o?.get("lon")?.jsonPrimitive?.doubleOrNull
        val type = o?.get("type")?.jsonPrimitive?.content
        if (lat == null || lon == null || type.isNullOrBlank()) return errorReply(400, "lat, lon and type expected")
        val id = newId()
        hazards[id] = buildJsonObject {
            put("", id)
            put("type", type)
            put("lat", lat)
            put("lon", lon)
            put("created", System.currentTimeMillis())
        }
        return json(201, buildJsonObject { put("", id) })
    }

    /** POST stores a position of the session; GET (the viewer's link) gives the positions sent. */
    private fun livePoint(c: Call, id: String): Reply {
        if (c.method != "POST") return live[id]?.let { json(200, JsonArray(it)) } ?: errorReply(404, "unknown session")
        val o = c.jsonBody()
        if (o?.get("lat")?.jsonPrimitive?.doubleOrNull == null || o["lon"]?.jsonPrimitive?.doubleOrNull == null) {
            return errorReply(400, "lat and lon expected")
        }
        live.getOrPut(id) { ArrayList() } += JsonObject(o + ("received" to JsonPrimitive(System.currentTimeMillis())))
        return ok()
    }

    /** POST /group/{code} {member, name, lat, lon, speed?}; GET /group/{code}.json: the members. */
    private fun group(c: Call, code: String, asJson: Boolean): Reply {
        val members = groups.getOrPut(code) { LinkedHashMap() }
        if (c.method != "POST" || asJson) return json(200, JsonArray(members.values.toList()))
        val o = c.jsonBody()
        val member = o?.get("member")?.jsonPrimitive?.content
        val lat = o?.get("lat")?.jsonPrimitive?.doubleOrNull
        val lon = o?.get("lon")?.jsonPrimitive?.doubleOrNull
        if (member == null || lat == null || lon == null) return errorReply(400, "member, lat and lon expected")
        members[member] = buildJsonObject {
            put("id", member)
            o["name"]?.let { put("name", it) }
            put("lat", lat)
            put("lon", lon)
            o["speed"]?.let { put("speed", it) }
            put("updated", System.currentTimeMillis())
        }
        return ok()
    }

    private fun ok() = json(200, JsonObject(emptyMap()))

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(10)

    private companion object {
        val GONE = Regex("/hazards/([^/]+)/gone")
        val LIVE = Regex("/live/([^/]+)")
        val GROUP = Regex("/group/([A-Z0-9]{6})(\\.json)?")
        val ROUTE = Regex("/routes/([^/]*)\\.json")
    }
}

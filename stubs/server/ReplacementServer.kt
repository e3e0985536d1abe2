/*
 * Replacement for the servers the app calls and that can't be had here: one small HTTP server
 * (JDK com.sun.net.httpserver) on the loopback address. Each concern stands in for one server:
 * Backend (the app's own backend, LIVE_SHARE_URL), BRouterServer (BROUTER_BASE_URL and
 * BROUTER_SEGMENTS_URL), Places (BAN_BASE_URL and PHOTON_BASE_URL), Weather (WEATHER_BASE_URL)
 * and DevLog (DEV_SERVER_URL, below). [urls] gives the setting for each, as System properties.
 */
package fr.garvolin.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** One request as the handlers read it. */
class Call(val method: String, val path: String, val query: Map<String, String>, val body: String) {
    /** The body as a JSON object, or null if it is not one. */
    fun jsonBody(): JsonObject? = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
}

class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json")

fun json(code: Int, body: JsonElement) = Reply(code, body.toString().toByteArray())
fun text(code: Int, body: String) = Reply(code, body.toByteArray(), "text/plain; charset=utf-8")
fun errorReply(code: Int, message: String) = json(code, buildJsonObject { put("error", message) })

class ReplacementServer(dataDir: File = File("stubs/server/data"), port: Int = 0) {
    private val backend = Backend()
    private val handlers: List<(Call) -> Reply?> = listOf(
        backend::handle, BRouterServer(dataDir)::handle, Places(File(dataDir, "places.json"))::handle,
        Weather(File(dataDir, "forecasts.json"))::handle, DevLog()::handle,
    )
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        // Daemon threads: the server never keeps a test JVM alive.
        executor = Executors.newCachedThreadPool { r -> Thread(r, "replacement-server").apply { isDaemon = true } }
        createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
    }

    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    /** The System property of each server setting (see BuildConfig), pointed at this server. */
    val urls: Map<String, String>
        get() = mapOf(
            "garvolin.liveShareUrl" to base,
            "garvolin.brouterBaseUrl" to "$base/brouter",
            "garvolin.brouterSegmentsUrl" to "$base/segments4",
            "garvolin.devServerUrl" to "$base/dev",
            "garvolin.banBaseUrl" to "$base/ban/search",
            "garvolin.photonBaseUrl" to "$base/photon/",
            "garvolin.weatherBaseUrl" to "$base/weather",
        )

    fun start(): ReplacementServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val call = Call(ex.requestMethod, ex.requestURI.path, query, ex.requestBody.readBytes().decodeToString())
        val reply = runCatching { handlers.firstNotNullOfOrNull { it(call) } ?: errorReply(404, "not found: ${call.path}") }
            .getOrElse { errorReply(500, it.toString()) }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.write(reply.bytes)
    }
}

/** Stands in for the developer's log server (DEV_SERVER_URL): POST /log and /crash {device, text}. */
class DevLog(private val file: File = File("target/devlog.txt")) {
    fun handle(c: Call): Reply? {
        if (c.method != "POST" || (c.path != "/dev/log" && c.path != "/dev/crash")) return null
        val o = c.jsonBody() ?: return errorReply(400, "JSON expected")
        val line = "[${c.path.removePrefix("/dev/")}] ${o["device"]?.jsonPrimitive?.content}: ${o["text"]?.jsonPrimitive?.content}"
        synchronized(this) {
            file.parentFile?.mkdirs()
            file.appendText(line + "\n")
        }
        println(line)
        return json(200, JsonObject(emptyMap()))
    }
}

/** Runs the server alone: `ReplacementServerKt [port] [data dir]`; prints the settings to pass. */
fun main(args: Array<String>) {
    val server = ReplacementServer(File(args.getOrElse(1) { "stubs/server/data" }), args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Replacement servers on ${server.base}; settings:")
    server.urls.forEach { (k, v) -> println("  -D$k=$v") }
    Thread.currentThread().join()
}

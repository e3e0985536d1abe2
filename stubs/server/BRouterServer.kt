/*
 * Replacement for the BRouter routing server (BROUTER_BASE_URL, GET ?lonlats=&profile=&
 * alternativeidx=&engineMode=&roundTripDistance=&profile:*=...) and for its segment files
 * (BROUTER_SEGMENTS_URL/{tile}.rd5). Routes are computed in-process by the BRouter stand-in
 * (stubs/btools/router) over the segment files in data/, called as OfflineBRouterEngine calls it,
 * so online and offline routing give the same kind of answer; a tile not in data/ answers 404.
 */
package fr.garvolin.stubs.server

import btools.router.FormatJson
import btools.router.RoutingContext
import btools.router.RoutingEngine
import btools.router.RoutingParamCollector
import java.io.File

class BRouterServer(private val dataDir: File) {
    fun handle(c: Call): Reply? = when {
        c.path == "/brouter" -> route(c)
        c.path.startsWith("/segments4/") -> {
            val name = c.path.removePrefix("/segments4/")
            val file = File(dataDir, name)
            if (TILE.matches(name) && file.isFile) Reply(200, file.readBytes(), "application/octet-stream")
            else errorReply(404, "$name not available")
        }
        else -> null
    }

    private fun route(c: Call): Reply {
        val params = LinkedHashMap(c.query)
        val lonlats = params.remove("lonlats") ?: return text(400, "lonlats missing")
        val profile = params.remove("profile") ?: return text(400, "profile missing")
        if (!PROFILE.matches(profile)) return text(400, "unknown profile $profile")
        val engineMode = params.remove("engineMode")?.toIntOrNull() ?: 0
        return runCatching {
            val collector = RoutingParamCollector()
            val waypoints = collector.getWayPointList(lonlats)
            val rc = RoutingContext().apply {
                localFunction = File(dataDir, "profiles/$profile.brf").path
                memoryclass = 64
            }
            collector.setParams(rc, waypoints, params)
            val engine = RoutingEngine(null, null, dataDir, waypoints, rc, engineMode).apply { quite = true }
            engine.doRun(60_000)
            engine.errorMessage?.let { return text(400, it) }
            val track = engine.foundTrack ?: return text(400, "no track found")
            Reply(200, FormatJson(rc).format(track).toByteArray())
        }.getOrElse { text(400, it.message ?: it.toString()) }
    }

    private companion object {
        val TILE = Regex("[EW]\\d{1,3}_[NS]\\d{1,2}\\.rd5")
        val PROFILE = Regex("[A-Za-z0-9_-]+")
    }
}

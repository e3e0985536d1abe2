/*
 * Runs the app's network features through AppContainer against local test servers: place search,
 * online routing, hazard reports, live position sharing, group rides, shared routes, remote
 * config, promo codes and analytics. Many features send in the background, so tests poll app or
 * server state with waitFor instead of asserting at once. The get and post helpers talk to the
 * same servers over OkHttp. They act as another rider or read back what the server stored.
 */
package fr.garvolin.app.servers

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.Wearable
import fr.garvolin.app.GarvoLinApp
import fr.garvolin.app.geocoding.Place
import fr.garvolin.app.hazards.HazardType
import fr.garvolin.app.live.GroupRideRepository
import fr.garvolin.app.location.Fix
import fr.garvolin.app.premium.Features
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.routing.BRouterEngine
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.RoutePreferences
import fr.garvolin.app.routing.RouteRequest
import fr.garvolin.app.routing.RoutingException
import fr.garvolin.app.routing.SavedRoute
import fr.garvolin.app.testing.TestServers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app's server calls, through AppContainer, against the replacement servers (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    companion object {
        @BeforeClass @JvmStatic fun servers() = TestServers.start()
    }

    /**
     * A getter, so each use reads the container of the current application.
     */
    private val c get() = ApplicationProvider.getApplicationContext<GarvoLinApp>().container
    private val paris = LatLon(48.8566, 2.3522)
    private val orleans = LatLon(47.9029, 1.9093)
    private val http = OkHttpClient()

    /**
     * Returns null on any non-2xx answer, which lets waitFor keep polling.
     */
    private fun get(path: String): String? =
        http.newCall(Request.Builder().url(TestServers.base + path).build()).execute()
            .use { if (it.isSuccessful) it.body!!.string() else null }

    /**
     * The response is closed at once; only its effect on the server matters.
     */
    private fun post(path: String, body: String) = http.newCall(Request.Builder().url(TestServers.base + path)
        .post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()

    /**
     * Polls every 100 ms until value gives non-null. Past the deadline, check throws
     * IllegalStateException.
     */
    private fun <T : Any> waitFor(ms: Long = 10_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
        }
    }

    private fun route(to: LatLon = orleans) = runBlocking {
        val cm = ApplicationProvider.getApplicationContext<GarvoLinApp>().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // The active network is first marked validated so that routing goes online, as the
        // computedOffline assert confirms.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        c.routing.route(RouteRequest(paris, to, RideProfile.CYCLEWAY, RoutePreferences()))
    }

    @Test fun placeSearchFindsTownsAndStationsNearestFirst() = runBlocking {
        // Each search returns the match nearest the given position first.
        assertEquals("Orléans", c.geocoder.search("orleans", paris).first().name)
        assertEquals("Gare de Tours", c.geocoder.search("gare", LatLon(47.39, 0.70)).first().name)
    }

    @Test fun onlineRouteThroughTheServerAndUncoveredArea() {
        val routes = route()
        assertTrue(routes.size > 1)
        val r = routes.first()
        assertFalse(r.computedOffline)
        assertEquals(paris, r.points.first())
        assertEquals(orleans, r.points.last())
        // The straight line between the two cities is about 111 km, and the range allows for the
        // road.
        assertTrue(r.distanceMeters in 105_000.0..120_000.0)
        // A destination the server has no data for fails with the friendly message for a datafile
        // error.
        val e = runCatching { route(LatLon(48.0, 12.0)) }.exceptionOrNull()
        assertTrue(e is RoutingException)
        assertEquals(BRouterEngine.friendlyError("datafile"), e!!.message)
    }

    @Test fun hazardsReportedRefreshedAroundTheRouteAndMarkedGone() {
        val route = route().first()
        // The report is sent in the background, and waitFor returns it once it shows up in the
        // list.
        c.hazards.report(HazardType.entries.first(), LatLon(48.5, 2.2))
        val mine = waitFor { c.hazards.hazards.value.firstOrNull() }
        // Another rider's report, straight to the server, reaches the list on refresh.
        post("/hazards", """{"lat":48.2,"lon":2.0,"type":"${HazardType.entries.last().code}"}""")
        c.hazards.refreshAround(route)
        waitFor { c.hazards.hazards.value.takeIf { l -> l.any { it.type == HazardType.entries.last() } } }
        c.hazards.markGone(mine)
        // An empty bbox lists the server's hazards; polling stops once the one marked gone is
        // absent.
        waitFor { get("/hazards?bbox=")!!.takeIf { !it.contains(mine.id) } }
        assertTrue(c.hazards.hazards.value.none { it.id == mine.id })
    }

    @Test fun liveShareSendsPositionsToTheSessionLink() {
        val s = c.liveShare.start("Orléans")!!
        assertTrue(s.url.startsWith(TestServers.base + "/live/"))
        // One fix while riding, then the stopping fix: the server must hold two positions, exactly
        // one of them marked ended.
        c.liveShare.onFix(Fix(paris, 5.0, null, 4.0), 1_000.0, 250.0)
        c.liveShare.stop(Fix(orleans, 5.0, null, 0.0))
        val sent = waitFor { get(s.url.removePrefix(TestServers.base))?.let { Json.parseToJsonElement(it).jsonArray }?.takeIf { it.size == 2 } }
        // Sorted so the check does not depend on the order of arrival.
        assertEquals(listOf("false", "true"), sent.map { it.jsonObject["ended"].toString() }.sorted())
        assertTrue(sent.all { it.jsonObject["dest"].toString() == "\"Orléans\"" })
        // stop also clears the current session.
        assertNull(c.liveShare.session.value)
    }

    @Test fun groupCreatedJoinedAndMembersListed() {
        val code = c.group.create()
        assertTrue(GroupRideRepository.isValidCode(code))
        // Joining with this code leaves the group just created as the current one.
        c.group.join("0O1I")
        assertEquals(code, c.group.code.value)
        // Another rider's phone posts its position to the same group.
        post("/group/$code", """{"member":"other","name":"Léa","lat":48.85,"lon":2.35}""")
        // The phone's own fix is sent to the group, and the test waits until the members list is
        // filled.
        c.group.onFix(Fix(paris, 5.0, null, 3.0))
        val members = waitFor { c.group.members.value.takeIf { it.isNotEmpty() } }
        // Only the other rider is listed, while the server's copy also holds the phone's own
        // latitude.
        assertEquals(listOf("Léa"), members.map { it.name })
        assertTrue(get("/group/$code.json")!!.contains("\"lat\":48.8566"))
    }

    @Test fun routeSharedIsKeptByTheServer() = runBlocking {
        val saved = SavedRoute.of("Paris-Orléans", route().first(), null, Place("Orléans", "", orleans, null), emptyList(), false)
        val link = c.routeShare.share(saved)
        assertTrue(link.startsWith(TestServers.base))
        // The link ends with the id under which the server keeps the route.
        assertTrue(get("/routes/${link.removePrefix(TestServers.base)}.json")!!.contains("Paris-Orléans"))
        // An id the server doesn't hold: the link has expired.
        assertTrue(runCatching { c.routeShare.fetch("") }.exceptionOrNull() is IllegalStateException)
    }

    @Test fun remoteConfigLeavesNoPremiumFeatureFree() = runBlocking {
        c.remoteConfig.refresh(c.analytics.installId)
        val cfg = c.remoteConfig.cached()
        assertEquals(1, cfg.version)
        Features.init(cfg)
        // With the served config, every premium feature stays locked for a free user while hazards
        // stay open.
        assertTrue(PremiumFeature.entries.none { Features.unlocked(it, isPremium = false) })
        assertTrue(Features.hazards(isPremium = false))
    }

    @Test fun promoCodeIsRefusedWithTheServersMessage() = runBlocking {
        val result = c.promo.redeem("VELO2026", c.analytics.installId)
        // redeem returns a Result whose failure carries the server's own message, and no promo
        // becomes active.
        assertTrue(result.exceptionOrNull()!!.message!!.contains("Code inconnu"))
        assertFalse(c.promo.active)
        assertNull(c.promo.until.value)
    }

    @Test fun analyticsAreSentOnlyWithTheStatsSettingOn() {
        val iid = c.analytics.installId
        Wearable.connectWatchForTests("Watch") // reported among the batch's features
        // An event raised while stats are off must never be sent, even after they are turned back
        // on.
        c.settings.update { it.copy(statsEnabled = false) }
        c.analytics.event("while_off")
        c.settings.update { it.copy(statsEnabled = true) }
        c.analytics.event("while_on")
        // Sent 20 s after the first pending event.
        val batch = waitFor(40_000) { get("/t")!!.takeIf { it.contains(iid) } }
        assertTrue(batch.contains("while_on"))
        assertFalse(batch.contains("while_off"))
        assertTrue(batch.contains("\"watch\""))
        Wearable.disconnectWatchesForTests()
    }
}

/*
 * Checks the premium gate on offline routing. Without premium, a route fails as a network error
 * marked friendly. With premium, it fails naming the missing segment tile. Once that tile is
 * downloaded and ready, the routes come back marked as computed offline. The request helper is the
 * internal one shared from the routing tests.
 */
package fr.garvolin.app.premium

import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import fr.garvolin.app.GarvoLinApp
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.RoutingException
import fr.garvolin.app.routing.request
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** No network (Robolectric reports none validated): the app's engine routes offline only with premium. */
@RunWith(RobolectricTestRunner::class)
class OfflineRoutingTest {
    private val app: GarvoLinApp = ApplicationProvider.getApplicationContext()

    @After fun unpaid() = BillingClient.setPaidForTests(false)

    @Test fun withoutNetworkARouteIsComputedOfflineOnlyWithPremium() = runBlocking {
        val c = app.container
        val paris = request(LatLon(48.8566, 2.3522), LatLon(48.8049, 2.1204))
        val refused = runCatching { c.routing.route(paris) }.exceptionOrNull()
        // Both flags must hold: the failure counts as a network one and carries a message fit to
        // show.
        assertTrue(refused is RoutingException && refused.network && refused.friendly)

        BillingClient.setPaidForTests(true)
        c.premium.refresh()
        val missing = runCatching { c.routing.route(paris) }.exceptionOrNull()
        // Paris, at about 2° east and 48° north, lies in the 5-degree tile named by its south-west
        // corner, E0_N45.
        assertTrue(missing is RoutingException && missing.message!!.contains("E0_N45"))
        c.offlineRoutingData.download(setOf("E0_N45"))
        // download works in the background. The segments flow is awaited until that tile reports
        // ready, and the wait fails after 10 s.
        withTimeout(10_000) { c.offlineRoutingData.segments.first { s -> s.any { it.name == "E0_N45" && it.ready } } }
        val routes = c.routing.route(paris)
        assertTrue(routes.isNotEmpty() && routes.all { it.computedOffline })
    }
}

/*
 * Checks that WearBridge, once it follows a navigation state flow, sends the active state to a
 * watch connected through the Wearable test hooks. The test polls Wearable.sentForTests for up to
 * 5 s and then reads the single data map that was sent. noWatch runs after each test, so the next
 * one starts with no watch connected.
 */
package fr.garvolin.app.wear

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.Wearable
import fr.garvolin.app.navigation.NavState
import fr.garvolin.app.navigation.NavigationProgress
import fr.garvolin.app.routing.Breakdown
import fr.garvolin.app.routing.Instruction
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.Maneuver
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WearBridgeTest {
    @After fun noWatch() = Wearable.disconnectWatchesForTests()

    @Test fun navigationProgressReachesTheConnectedWatch() {
        val bridge = WearBridge(ApplicationProvider.getApplicationContext(), CoroutineScope(Dispatchers.Unconfined))
        assertFalse(bridge.isWatchConnected())
        Wearable.connectWatchForTests("watch")
        assertTrue(bridge.isWatchConnected())

        // b lies 0.01° north of a, about 1112 m away, which is the length given to both the route
        // and the progress.
        val a = LatLon(48.0, 2.0); val b = LatLon(48.01, 2.0)
        val turn = Instruction(Maneuver.LEFT, "Left", "Rue A", 1, 0.0)
        val route = Route(listOf(a, b), null, listOf(turn), 1112.0, 240.0, 0.0, 0.0, Breakdown(emptyMap()), Breakdown(emptyMap()), RideProfile.ROAD)
        val progress = NavigationProgress(a, 0.0, 0.0, 1112.0, 240.0, turn, 1112.0, null, false, false)
        val nav = MutableStateFlow<NavState>(NavState.Idle)
        bridge.follow(nav)
        nav.value = NavState.Active(route, progress, null)

        val deadline = System.currentTimeMillis() + 5000
        while (Wearable.sentForTests.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // single() also fails if more than one data map was sent by then.
        val sent = Wearable.sentForTests.single().dataMap
        assertEquals("active", sent.getString("state"))
        assertEquals("LEFT", sent.getString("maneuver"))
        // The 1112 m to the next instruction arrives as 1110.
        assertEquals(1110.0, sent.getDouble("distanceToNext"), 0.0)
        // arrival is in epoch milliseconds. 240 s of riding left puts it about 240 000 ms ahead,
        // and the window of 120 to 300 s leaves room for the time spent waiting.
        val eta = sent.getLong("arrival") - System.currentTimeMillis()
        assertTrue(eta in 120_000..300_000)
    }
}

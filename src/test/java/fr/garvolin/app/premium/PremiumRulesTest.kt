/*
 * Checks the pure rules behind premium: the monthly free-loop quota kept by LoopQuotaStore and
 * LoopQuota, and the Features gate driven by remote config. Features keeps the configuration
 * passed to init between calls. Each test therefore relies on the @After reset to a default
 * RemoteConfigData.
 */
package fr.garvolin.app.premium

import android.app.Application
import org.robolectric.RuntimeEnvironment
import fr.garvolin.app.routing.Breakdown
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.Route
import java.time.YearMonth
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PremiumRulesTest {
    /**
     * Only the distance varies between these routes, so equal km make the same loop and different
     * km different loops.
     */
    private fun loop(km: Double) = Route(listOf(LatLon(45.0, 5.0), LatLon(45.1, 5.1)), null, emptyList(), km * 1000,
        0.0, 0.0, 0.0, Breakdown(emptyMap()), Breakdown(emptyMap()), RideProfile.CYCLEWAY)

    @After fun resetConfig() = Features.init(RemoteConfigData())

    @Test fun loopQuotaCountsEachLoopOncePerMonth() {
        // With two free loops, 10 km uses one and its repeat uses none. 20 km then uses the
        // second, and 30 km is refused.
        Features.init(RemoteConfigData(free_loops = 2))
        val context = RuntimeEnvironment.getApplication()
        val store = LoopQuotaStore(context)
        assertTrue(store.consume(loop(10.0)))
        assertTrue(store.consume(loop(10.0))) // the same loop again costs nothing
        assertEquals(1, store.remaining.value)
        assertTrue(store.consume(loop(20.0)))
        assertFalse(store.consume(loop(30.0)))
        assertEquals(0, store.remaining.value)
        // A second store on the same context reads back what was used. 20 km was counted, so it is
        // still allowed; 30 km was not.
        val reopened = LoopQuotaStore(context)
        assertTrue(reopened.allows(loop(20.0)))
        assertFalse(reopened.allows(loop(30.0)))
        // A new month starts empty; a lower limit never goes negative.
        val old = LoopQuotaState("2020-01", setOf("a", "b", "c"))
        assertEquals(emptySet<String>(), LoopQuota.current(old, YearMonth.of(2020, 2)).used)
        // Three used against a limit of two gives 0, not -1.
        assertEquals(0, LoopQuota.remaining(old, 2))
    }

    @Test fun featureAccessRules() {
        // Under the default config, offline maps are locked and hidden without premium and
        // unlocked with it.
        assertFalse(Features.unlocked(PremiumFeature.OFFLINE_MAPS, false))
        assertTrue(Features.unlocked(PremiumFeature.OFFLINE_MAPS, true))
        assertFalse(Features.visible(PremiumFeature.OFFLINE_MAPS, false))
        Features.init(RemoteConfigData(monetization = true, features = mapOf(
            "LOOPS" to FeatureAccess("free", until = "2000-01-01"),
            "SENSORS" to FeatureAccess("free"),
            "TRIP_PLANNER" to FeatureAccess("premium", kill = true),
        )))
        // Monetization shows the paid entry but does not unlock it.
        assertTrue(Features.visible(PremiumFeature.OFFLINE_MAPS, false))
        assertFalse(Features.unlocked(PremiumFeature.OFFLINE_MAPS, false))
        assertFalse(Features.unlocked(PremiumFeature.LOOPS, false)) // free period over
        // A feature marked free with no end date opens without premium.
        assertTrue(Features.unlocked(PremiumFeature.SENSORS, false))
        assertFalse(Features.unlocked(PremiumFeature.TRIP_PLANNER, true)) // killed
        // A killed feature is both locked and hidden, even for a premium user.
        assertFalse(Features.visible(PremiumFeature.TRIP_PLANNER, true))
    }
}

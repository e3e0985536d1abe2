/*
 * Checks offline map areas end to end through the app container. A download is refused until
 * billing reports a purchase and the premium state is refreshed. After that, the area appears in
 * the repository's areas flow, is found again by a fresh repository, and disappears on delete.
 * Repository work completes on the main looper, so every step that reads results first drains it
 * with idle(). Billing's paid flag is switched off after each test.
 */
package fr.garvolin.app.premium

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import fr.garvolin.app.GarvoLinApp
import fr.garvolin.app.testing.TestServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLngBounds
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = GarvoLinApp::class)
class OfflineMapsRepositoryTest {
    private val app: GarvoLinApp = ApplicationProvider.getApplicationContext()
    /**
     * MapLibre's from takes north, east, south, west, so this is a box about 3.3 km high and 3.9
     * km wide.
     */
    private val grenoble = LatLngBounds.from(45.20, 5.75, 45.17, 5.70)

    companion object {
        // Started once for the whole class, before any container call reaches the servers.
        @JvmStatic @BeforeClass fun servers() = TestServers.start()
    }

    @After fun unpaid() = BillingClient.setPaidForTests(false)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun areaDownloadedWithPremiumListedThenDeleted() {
        val maps = app.container.offlineMaps
        // Without premium, download returns false.
        assertFalse(maps.download("Grenoble", grenoble, 14.0, 1f))
        BillingClient.setPaidForTests(true)
        // The premium state is refreshed after the flag changes, so the next download sees the
        // purchase.
        app.container.premium.refresh()
        assertTrue(maps.download("Grenoble", grenoble, 14.0, 1f))
        idle()
        val area = maps.areas.value.single()
        assertEquals("Grenoble", area.name)
        // A finished area has progress 1, a non-zero size and the complete flag.
        assertTrue(area.complete && area.progress == 1f && area.sizeBytes > 0)
        // A new repository finds the region again, by its name kept as metadata.
        val again = OfflineMapsRepository(app, "https://tiles.example/style", app.container.premium).apply { load() }
        idle()
        assertEquals(listOf("Grenoble" to true), again.areas.value.map { it.name to it.complete })
        maps.delete(area.id)
        idle()
        assertTrue(maps.areas.value.isEmpty())
    }

    @Test fun areaOverTheTileLimitIsRefusedWithAMessage() {
        BillingClient.setPaidForTests(true)
        app.container.premium.refresh()
        val maps = app.container.offlineMaps
        // A box over most of the country at zoom 16 is too big to download. The area stays listed,
        // incomplete and carrying an error text, rather than being dropped.
        maps.download("France", LatLngBounds.from(51.0, 8.0, 42.5, -5.0), 16.0, 1f)
        idle()
        val area = maps.areas.value.single()
        assertFalse(area.complete)
        assertTrue(area.error!!.contains("6000"))
    }
}

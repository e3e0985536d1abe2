/*
 * Tests the rides screens with a fresh AppContainer per test in a bare ComponentActivity. freeRide
 * feeds the container's rides store a synthetic track; the screens are then composed from the
 * container's stores and driven by their text. The first test checks the summary dialog, sharing,
 * the totals, a maintenance part falling due and its reminder. The second exports, renames and
 * deletes a ride, and the third checks keyed texts in both languages. reset restores unpaid
 * billing and French after each test.
 */
package fr.garvolin.app.ui.rides

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import fr.garvolin.app.AppContainer
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.Lang
import fr.garvolin.app.i18n.t
import fr.garvolin.app.location.Fix
import fr.garvolin.app.rides.MaintenanceMath
import fr.garvolin.app.rides.RideImpact
import fr.garvolin.app.routing.GpxParser
import fr.garvolin.app.routing.LatLon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import fr.garvolin.app.ui.HostActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RidesJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    @After fun reset() {
        BillingClient.setPaidForTests(false)
        I18n.force(Lang.FR)
        // FileProvider caches its roots statically, and each test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A free ride of 1.2 km (121 fixes 10 m apart, 2 s apart, climbing 0.1 m each). */
    private fun freeRide(c: AppContainer) {
        // The ride is started before the positions are fed in, and stop then leaves it in
        // rides.finished for the tests to read.
        c.navigation.startFreeRide()
        val t0 = System.currentTimeMillis()
        for (i in 0..120) {
            // Each step is 10 m north, which is 10 / 111 195 degrees of latitude. 120 steps make 1
            // 200 m over 240 s, and the altitude climbs from 100 m to 112 m.
            c.rides.onFix(Fix(LatLon(45.0 + i * 10 / 111_195.0, 5.0), 5.0, 0.0, 5.0, 100.0 + i * 0.1), t0 + i * 2_000L)
        }
        c.navigation.stop()
    }

    @Test fun freeRideShowsSummaryListTotalsAndPartDue() {
        BillingClient.setPaidForTests(true)
        val c = AppContainer(ctx, CoroutineScope(Dispatchers.Main))
        c.premium.refresh()
        shadowOf(Looper.getMainLooper()).idle()  // the app scope starts watching rides for reminders
        // A part with a limit of 1, which the status line below shows as 1 km planned, so the 1.2
        // km ride makes it due.
        c.maintenance.add("Chaîne test", 1)
        freeRide(c)
        val ride = c.rides.finished.value!!
        // 1 200 m, within 5 m.
        assertEquals(1200.0, ride.stats.distanceMeters, 5.0)
        rule.setContent {
            val finished by c.rides.finished.collectAsState()
            RidesScreen(c.rides, c.maintenance, c.settings, c.premium.isPremium.value == true, {}, {}, {})
            // The dialog shows while finished holds a ride; closing it calls finishedShown, which
            // leaves finished null, as checked after sharing.
            finished?.let { RideSummaryDialog(it, RideImpact.of(it.stats, 85, ebike = false), c.rides::finishedShown) }
        }
        rule.onNodeWithText("🏁 Bravo, bel effort !").assertExists()
        rule.onNodeWithText("Partager").performClick()  // shares the summary card as an image, and closes
        // The share goes through a chooser, and the image intent is carried as the chooser's
        // EXTRA_INTENT.
        val card = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", card.type)
        assertNull(c.rides.finished.value)
        val list = rule.onNode(hasScrollAction())
        // Week, month and all-time totals, the part due after the ride, and the ride in the list.
        list.performScrollToNode(hasText("Cette semaine"))
        // The week, month and all-time totals each show one ride, which gives three nodes.
        assertEquals(3, rule.onAllNodesWithText("1 sortie").fetchSemanticsNodes().size)
        val part = c.maintenance.parts.value.first { it.name == "Chaîne test" }
        assertTrue(MaintenanceMath.status(part, c.rides.rides.value).dueSoon)
        list.performScrollToNode(hasText("1 km sur 1 km prévus"))
        // 1.2 km, 4 min from the 240 s ride, and 12 m of climbing from 120 steps of 0.1 m.
        list.performScrollToNode(hasText("1,2 km · 4 min · ↗ 12 m"))
        // Its reminder is sent.
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The reminder is found by the notification's title.
        assertTrue(shadowOf(nm).allNotifications.any { "Chaîne test à remplacer" in "${it.extras.getCharSequence("android.title")}" })
    }

    @Test fun detailExportsGpxRenamesAndDeletes() {
        val c = AppContainer(ctx, CoroutineScope(Dispatchers.Main))
        freeRide(c)
        val id = c.rides.rides.value.first().id
        val gpx = c.rides.exportGpx(id)!!
        // The exported file parses back to exactly the ride's positions.
        assertEquals(c.rides.get(id)!!.points.map { it.position }, gpx.inputStream().use { GpxParser.parse(it) }.points)
        var back = false
        rule.setContent { RideDetailScreen(c.rides, c.strava, id, onRideAgain = {}, onBack = { back = true }) }
        rule.onNodeWithText("Exporter en GPX").performScrollTo().performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared through the app's FileProvider authority, whose root cache reset
        // clears between tests.
        assertEquals("fr.garvolin.app.files", shared.authority)
        // The Strava client id is empty in this build.
        rule.onNodeWithText("Connecter Strava").performScrollTo().performClick()
        rule.onNodeWithText("Strava n'est pas configuré", substring = true).assertExists()
        rule.onNodeWithContentDescription("Renommer").performClick()
        // The first text field on screen is the rename field of the dialog.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Col du Coq")
        rule.onNodeWithText("Enregistrer").performClick()
        assertEquals("Col du Coq", c.rides.get(id)!!.name)
        rule.onNodeWithText("Supprimer de l'historique").performScrollTo().performClick()
        // Deleting removes the ride and also calls onBack.
        assertTrue(back && c.rides.rides.value.isEmpty())
    }

    @Test fun textsByKeyInBothLanguages() {
        // t fills the numbered arguments into the text for the key, and forcing English switches
        // the same key to English.
        assertEquals("3 km sur 10 km prévus", t("maintenance.status", 3, 10))
        I18n.force(Lang.EN)
        assertEquals("3 km of 10 km planned", t("maintenance.status", 3, 10))
        assertEquals("My rides", t("page.rides"))
    }
}

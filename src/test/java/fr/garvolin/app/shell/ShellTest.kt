/*
 * Drives the whole app under Robolectric with the real MainActivity and the application from the
 * manifest. Each test launches the activity with a chosen intent and then checks the Compose tree
 * by its visible text. The replacement servers start once for the class. setUp grants location and
 * notification permissions on the shared application, so no permission prompt blocks the screens.
 * Two tests mark onboarding as done in the settings before launching, so the app opens straight on
 * its main screens; the cold-start test leaves it unset and walks through onboarding itself.
 */
package fr.garvolin.app.shell

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.GarvoLinApp
import fr.garvolin.app.MainActivity
import fr.garvolin.app.routing.BikeType
import fr.garvolin.app.testing.TestServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as Robolectric launches it from the manifest: first run, tabs, anti-theft action. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * An empty compose rule hosts no activity of its own: it attaches to whatever Compose content
     * ActivityScenario.launch puts on screen, which is why every test launches MainActivity
     * itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var app: GarvoLinApp

    companion object {
        @JvmStatic @BeforeClass fun servers() = TestServers.start()
    }

    @Before fun setUp() {
        // This is the manifest's application, so its container is the one MainActivity uses, and
        // settings written here are seen by the launched activity.
        app = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * shows matches substrings, so a label with a prefix or suffix still counts; click needs the
     * node's exact text.
     */
    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    @Test fun coldStartThroughOnboardingToEachTab() {
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        click(BikeType.EBIKE.label) // fixed when the enum first loads, in whichever language was active
        rule.onNodeWithText("Let's go").performScrollTo().performClick()
        // Read after the final tap, so it holds what onboarding saved.
        val s = app.container.settings.current
        assertEquals(BikeType.EBIKE, s.rider.bikeType)
        assertTrue(s.onboardingDone)

        shows("Where to?")
        click("Routes"); shows("Create a loop")
        click("Rides"); shows("My rides")
        click("More"); shows("Import a GPX track")
        rule.onNodeWithText("About").performScrollTo().performClick(); shows("Your data")
        rule.onNodeWithText("Routes").assertDoesNotExist() // no tab bar on a secondary screen
        // Back returns to More, where the tab bar is present again, so Map can be tapped.
        rule.onNodeWithContentDescription("Back").performClick()
        click("Map"); shows("Where to?")
    }

    @Test fun antiTheftActionOpensItsScreen() {
        // Skips onboarding so the intent's action is handled on launch.
        app.container.settings.update { it.copy(onboardingDone = true) }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_ANTITHEFT))
        shows("Anti-theft alarm")
    }

    @Test fun gpxFileSentByViewIntentIsImportedAndShown() {
        app.container.settings.update { it.copy(onboardingDone = true) }
        val gpx = java.io.File(app.cacheDir, "canal.gpx").apply {
            // Twenty-one points, each 0.0007° north and 0.001° east of the one before, give a
            // short track that the parser can read.
            val pts = (0..20).joinToString("") { """<trkpt lat="${48.84 + it * 0.0007}" lon="${2.37 + it * 0.001}"/>""" }
            writeText("<gpx><trk><name>Canal</name><trkseg>$pts</trkseg></trk></gpx>")
        }
        // onActivity hands over the launched activity, so its view model can be polled until the
        // import has landed.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(gpx), app, MainActivity::class.java)).onActivity { a ->
            rule.waitUntil(5_000) { a.mapViewModel.ui.value.importedTrack != null }
            assertEquals("Canal", a.mapViewModel.ui.value.importedTrack!!.name)
        }
        // The imported track's name is shown on the map with a document prefix.
        shows("📄 Canal")
    }
}

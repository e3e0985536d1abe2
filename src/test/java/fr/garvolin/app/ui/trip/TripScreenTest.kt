/*
 * Renders TripScreen under Robolectric with French text and checks how a route is cut into day
 * stages. The first test builds a straight-legged Paris–Tours track, reads the stage labels at the
 * default day length, picks 120 km, then waits for the arrival towns and the services near them.
 * The second asks BRouterEngine for a real Paris–Orléans route and reads the labels at the default
 * length and at 40 km. Both start TestServers and build an AppContainer before composing, since
 * the screen takes its data from that container.
 */
package fr.garvolin.app.ui.trip

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.AppContainer
import fr.garvolin.app.BuildConfig
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.Lang
import fr.garvolin.app.routing.BRouterEngine
import fr.garvolin.app.routing.Breakdown
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.Route
import fr.garvolin.app.routing.RoutePreferences
import fr.garvolin.app.routing.RouteRequest
import fr.garvolin.app.testing.TestServers
import fr.garvolin.app.ui.HostActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TripScreenTest {
    /**
     * Order 0 makes host the outer rule, so it is in place before the compose rule starts its
     * activity and is torn down after it.
     */
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /** Paris → Tours by the Loire towns, about 244 km, a point every kilometre or so. */
    private fun longRoute(): Route {
        val towns = listOf(
            48.8683 to 2.2349, 48.8566 to 2.3522, 48.6894 to 2.377, 48.5903 to 2.2478, 48.4343 to 2.1615,
            48.3133 to 2.0036, 48.1956 to 1.9344, 48.0811 to 1.8808, 47.9029 to 1.9093, 47.864 to 1.896,
            47.828 to 1.696, 47.778 to 1.632, 47.705 to 1.508, 47.5861 to 1.3359, 47.57 to 1.377,
            47.48 to 1.183, 47.413 to 0.982, 47.3941 to 0.6848,
        ).map { (lat, lon) -> LatLon(lat, lon) }
        // Each of the 17 legs between the 18 towns gives 50 evenly spaced points, starting at its
        // first town and stopping short of the next, so every town appears once; with the last
        // town added that makes 851 points.
        val points = towns.zipWithNext { a, b -> (0 until 50).map { i -> LatLon(a.lat + (b.lat - a.lat) * i / 50, a.lon + (b.lon - a.lon) * i / 50) } }
            .flatten() + towns.last()
        val length = GeoMath.cumulativeDistances(points).last()
        // The length in metres also gives the ride time, length / 5, as if riding at 5 m/s.
        return Route(points, null, emptyList(), length, length / 5, 0.0, 0.0, Breakdown(emptyMap()), Breakdown(emptyMap()), RideProfile.CYCLEWAY)
    }

    @Test fun longRouteSplitsIntoStagesOfTheChosenLengthWithServices() {
        TestServers.start()
        I18n.force(Lang.FR)
        val container = AppContainer(ApplicationProvider.getApplicationContext(), CoroutineScope(Dispatchers.Main))
        val route = longRoute()
        rule.setContent { TripScreen(route, container) {} }
        // At the default day length the whole route falls into three stages of about 81 km, as 244
        // / 3 ≈ 81.
        rule.onNodeWithText("Étape 3 · 81 km").assertExists()
        rule.onNodeWithText("120 km").performClick()
        // 120 km a day (15 % over allowed): two stages, ending near Orléans and in Tours.
        rule.onNodeWithText("Étape 2 · 122 km").assertExists()
        // substring = true catches any third-stage label, whatever its distance.
        rule.onNodeWithText("Étape 3", substring = true).assertDoesNotExist()
        // Counting matches gives waitUntil a Boolean to poll, and it still works when the same
        // text is on several nodes.
        fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        // The arrival towns appear only after the first layout, so the check waits up to 10 s.
        rule.waitUntil(10_000) { shown("Arrivée : Orléans") && shown("Arrivée : Tours") }
        rule.onNodeWithText("Gare d'Orléans", substring = true).assertExists()
        rule.onNodeWithText("Hôtel de la Loire", substring = true).assertExists()
    }

    @Test fun routeComputedByBRouterSplitsIntoDays() {
        TestServers.start()
        I18n.force(Lang.FR)
        val container = AppContainer(ApplicationProvider.getApplicationContext(), CoroutineScope(Dispatchers.Main))
        val request = RouteRequest(LatLon(48.8566, 2.3522), LatLon(47.9029, 1.9093), RideProfile.CYCLEWAY, RoutePreferences())
        val route = runBlocking { BRouterEngine(container.http, BuildConfig.BROUTER_BASE_URL).route(request).first() }
        rule.setContent { TripScreen(route, container) {} }
        // This label fits a route of about 110 km, cut into two stages of 55 km at the default day
        // length.
        rule.onNodeWithText("Étape 2 · 55 km").assertExists()
        rule.onNodeWithText("40 km").performClick()
        // At 40 km a day, two stages of 55 km would be too far over, so the 110 km becomes three
        // stages of about 37 km.
        rule.onNodeWithText("Étape 3 · 37 km").assertExists()
    }
}

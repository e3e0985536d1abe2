/*
 * Exercises MapViewModel end to end under Robolectric, using the real GarvoLinApp container,
 * French texts and the replacement servers. setUp forces French, grants location, marks the
 * network as validated and builds a fresh view model. The tests then call into it and feed
 * simulated GPS positions through fix. await advances the main looper in 100 ms steps until a
 * condition holds. Only the search test renders MapScreen; the others drive the view model
 * directly and read its ui and navState and the container's stores.
 */
package fr.garvolin.app.ui.map

import android.Manifest
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.GarvoLinApp
import fr.garvolin.app.geocoding.FavoriteKind
import fr.garvolin.app.geocoding.Place
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.Lang
import fr.garvolin.app.navigation.NavState
import fr.garvolin.app.routing.L_GPX
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.Maneuver
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.testing.TestServers
import fr.garvolin.app.widget.QuickAction
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

/** The map's jobs through MapViewModel as the app builds it, against the replacement servers. */
@RunWith(RobolectricTestRunner::class)
// Rides read the clock: instrumented, they read Robolectric's, which the fixes move on.
@Config(application = GarvoLinApp::class, instrumentedPackages = ["fr.garvolin.app.rides"])
class MapJobsTest {
    private val app: GarvoLinApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every read goes to the application's current container, the one the view model
     * writes into.
     */
    private val c get() = app.container
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var vm: MapViewModel
    private val paris = Place("Paris", "", LatLon(48.8566, 2.3522))

    companion object {
        @JvmStatic @BeforeClass fun servers() = TestServers.start()
    }

    @Before fun setUp() {
        I18n.force(Lang.FR)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Gives the active network the validated capability, so connectivity checks see the device
        // as online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Created after the permissions and the network are set, so the view model sees both from
        // the start.
        vm = MapViewModel(app)
    }

    private fun await(what: String, cond: () -> Boolean) {
        // A wall-clock limit of 20 s. On timeout, the message dumps ui and nav state to show where
        // things stalled.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout: $what; ui=${vm.ui.value}; nav=${vm.navState.value}" }
            // Runs posted main-thread work and moves the shadow clock on by 100 ms; the short real
            // sleep lets work on background threads, such as network calls, progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun fix(p: LatLon) {
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            // An accuracy of 5 m and a speed of 5 m/s. Both timestamps come from the current
            // clocks, so the location reads as fresh.
            latitude = p.lat; longitude = p.lon; accuracy = 5f; speed = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        // Idling 60 s delivers the location to its listeners and moves the clock on, which the
        // instrumented rides package reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
    }

    @Test fun placeSearchedOnTheScreenAndRouteShownWithWeather() {
        vm.setStart(paris)
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // MapScreen is set on a plain ComponentActivity registered just above; the empty compose
        // rule attaches to it.
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { MapScreen(vm, {}, true) } }
        rule.onNodeWithText("Où allez-vous ?").performTextInput("Juvisy")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("🔎 Juvisy-sur-Orge").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("🔎 Juvisy-sur-Orge").performClick()
        // The start button appears only once a route has been computed.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("▶ Démarrer").fetchSemanticsNodes().isNotEmpty() }
        val route = vm.ui.value.routes.first()
        assertTrue(route.distanceMeters > 15_000)
        // Choosing a search result puts that place first in the recents.
        assertEquals("Juvisy-sur-Orge", c.places.recents.value.first().name)
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Météo sur le trajet").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("🕒 Partir à quel moment ?").performScrollTo().performClick()
        await("departures") { vm.ui.value.departures != null || vm.ui.value.error != null }
        assertNull(vm.ui.value.error)
        val rain = vm.ui.value.departures!!.map { it.rainMm }
        // The departure options come back ordered by rain, least rain first.
        assertEquals(rain.sorted(), rain)
        rule.onNodeWithText("Partir à quel moment ?").assertExists()
    }

    @Test fun gpxImportedThenFollowedWithSpokenInstructionsToArrival() {
        // An unreadable file is imported first, so the error text is checked before a valid import
        // replaces it.
        vm.importGpx(Uri.fromFile(File(app.cacheDir, "bad.gpx").apply { writeText("not xml") }))
        await("bad file") { vm.ui.value.error != null }
        assertEquals("Fichier GPX illisible", vm.ui.value.error)
        val file = File(app.cacheDir, "L.gpx").apply { writeText(L_GPX) }
        vm.importGpx(Uri.fromFile(file))
        await("track") { vm.ui.value.routes.isNotEmpty() }
        assertEquals("Boucle", vm.ui.value.importedTrack?.name)
        // The imported track becomes the route unchanged, point for point.
        assertEquals(vm.ui.value.importedTrack?.points, vm.ui.value.routes.first().points)

        // A starting position is given before navigation, so startNavigation has somewhere to
        // begin.
        fix(LatLon(45.0, 5.0))
        await("fix") { vm.ui.value.fix != null }
        // Reports the speech engine as ready by calling its init listener with SUCCESS, so later
        // instructions are spoken and recorded.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        vm.startNavigation()
        await("active") { vm.navState.value is NavState.Active }
        // 0.0039° of longitude east at 45° N is about 0.0039 × 111 195 × cos 45° ≈ 307 m, far
        // enough along the track that the next instruction is a left turn.
        fix(LatLon(45.0, 5.0039))
        await("left turn") { (vm.navState.value as? NavState.Active)?.progress?.nextInstruction?.maneuver == Maneuver.LEFT }
        val spoken = { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList }
        await("spoken") { "Tournez à gauche" in spoken() }
        fix(LatLon(45.004, 5.004))
        await("arrived") { vm.navState.value is NavState.Arrived }
        assertTrue(spoken().contains("Vous êtes arrivé à destination."))
        // The finished ride counts more than 400 m across the three positions.
        assertTrue(c.rides.finished.value!!.stats.distanceMeters > 400)
        vm.stopNavigation()
        // stopNavigation returns the state to Idle at once, without any looper idling.
        assertEquals(NavState.Idle, vm.navState.value)
    }

    @Test fun threeLoopsProposedUncountedThenSavedCountedReopenedAndShared() {
        vm.setStart(paris)
        val before = vm.loopsLeft.value
        // true means a loop may be proposed. The distance check below measures each loop against
        // 10 000 m, so the closest loop comes first.
        assertTrue(vm.startLoopMode(LoopSettings(10, null), RideProfile.ROAD))
        await("loops") { vm.ui.value.routes.size == 3 }
        val gaps = vm.ui.value.routes.map { abs(it.distanceMeters - 10_000) }
        assertEquals(gaps.sorted(), gaps)
        // Proposing counts nothing; saving the loop shown counts it.
        assertEquals(before, vm.loopsLeft.value)
        assertTrue(vm.saveRoute("Boucle du matin"))
        assertEquals(before - 1, vm.loopsLeft.value)
        // It reopens identical and gets a share link.
        val saved = c.savedRoutes.routes.value.single { it.name == "Boucle du matin" }
        assertTrue(saved.isLoop)
        // Cleared first, so the reopened saved route is the only route shown.
        vm.clearRoute()
        vm.openSavedRoute(saved)
        assertEquals(saved.id, vm.ui.value.openedSaved)
        assertEquals(saved.toRoute().points, vm.ui.value.routes.single().points)
        val link = runBlocking { vm.shareLink(saved) }
        // The share link is built on the replacement server's root URL.
        assertTrue(link!!.startsWith(TestServers.base))
        assertTrue(shareMessage(saved, link).contains(link))

        // Quota used up: no new loop, and the caller is told.
        while (vm.loopsLeft.value > 0) c.loopQuota.consume(vm.ui.value.routes.first().copy(distanceMeters = vm.loopsLeft.value * 1.0))
        assertFalse(vm.startLoopMode(LoopSettings(10, null), RideProfile.ROAD))
        assertEquals("Plus de boucles gratuites ce mois-ci", vm.ui.value.error)
    }

    @Test fun quickActionHomeWaitsForTheFirstFixThenRoutesHome() {
        val home = Place("Juvisy-sur-Orge", "91260", LatLon(48.6894, 2.3770))
        c.places.setFavorite(FavoriteKind.HOME, home)
        vm.quickAction(QuickAction.HOME)
        // With no location yet, the home action is kept pending and no destination is set.
        assertEquals(QuickAction.HOME, vm.pendingQuick)
        assertNull(vm.ui.value.destination)
        fix(paris.position)
        // The first location releases the pending action and computes a route from Paris to the
        // home favourite.
        await("route home") { vm.ui.value.routes.isNotEmpty() }
        assertNull(vm.pendingQuick)
        assertEquals(home, vm.ui.value.destination)
        vm.quickAction(QuickAction.LOOP) // with a fix: loops proposed from here
        await("loops") { vm.ui.value.loop != null && vm.ui.value.routes.size == 3 }
    }

    @Test fun bikeParkedAndGroupCreatedJoinedWithMembersDuringAFreeRide() {
        vm.parkBikeHere()
        // Parking needs a position, so without one an error is reported.
        assertNotNull(vm.ui.value.error)
        fix(paris.position)
        await("fix") { vm.ui.value.fix != null }
        vm.parkBikeHere()
        assertEquals(paris.position, c.places.parkedBike.value?.position)

        assertTrue(vm.canUseGroups())
        vm.createGroup()
        val code = vm.groupCode.value!!
        // Group codes are six characters long.
        assertEquals(6, code.length)
        vm.leaveGroup()
        assertNull(vm.groupCode.value)
        // Joining with the same code restores it as the current group.
        vm.joinGroup(code)
        assertEquals(code, vm.groupCode.value)
        // Another rider of the group, then our position during a free ride brings them in.
        val other = """{"member":"m2","name":"Léo","lat":48.86,"lon":2.35}""".toRequestBody("application/json".toMediaType())
        // Posts a second member straight to the server's group endpoint under the same code.
        OkHttpClient().newCall(Request.Builder().url("${TestServers.base}/group/$code").post(other).build()).execute().close()
        vm.startFreeRide()
        fix(LatLon(48.857, 2.353))
        await("members") { vm.groupMembers.value.isNotEmpty() }
        assertEquals("Léo", vm.groupMembers.value.single().name)
        vm.stopNavigation()
    }
}

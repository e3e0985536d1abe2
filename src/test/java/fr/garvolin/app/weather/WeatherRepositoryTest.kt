/*
 * Checks WeatherRepository and RideAlerts against the weather server that TestServers starts; the
 * repository reads that server's base URL from a system property. The forecast tests ride from
 * Orléans and depart on whole hours, so departures line up with the server's hourly series.
 */
package fr.garvolin.app.weather

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.location.Fix
import fr.garvolin.app.navigation.RideAlerts
import fr.garvolin.app.routing.Breakdown
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.Route
import fr.garvolin.app.settings.SettingsRepository
import fr.garvolin.app.testing.TestServers
import java.io.IOException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Against the replacement weather server: near Orléans its series rains 1.4, 2.1, 0.6, 0.2 mm in hours +1 to +4. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherRepositoryTest {
    /**
     * This block runs before the property initializers below it, so the servers are up before repo
     * reads the garvolin.weatherBaseUrl property.
     */
    init { TestServers.start() }
    private val repo = WeatherRepository(OkHttpClient(), System.getProperty("garvolin.weatherBaseUrl"))
    /**
     * Truncating to the hour puts every departure below a whole number of hours from this instant.
     */
    private val hour = Instant.now().truncatedTo(ChronoUnit.HOURS)
    private val orleans = LatLon(47.90, 1.91)
    // A one-hour ride of about 5.6 km.
    private val route = Route(listOf(orleans, LatLon(47.95, 1.91)), null, emptyList(), 5560.0, 3600.0, 0.0, 0.0,
        Breakdown(emptyMap()), Breakdown(emptyMap()), RideProfile.ROAD)

    @Test fun forecastAlongTheRouteAndDeparturesOrderedByRain() = runBlocking {
        val along = repo.alongRoute(route, hour.plusSeconds(7200))
        assertEquals(4, along.points.size)
        assertTrue(along.points.zipWithNext().all { (a, b) -> a.time < b.time && a.distanceMeters < b.distanceMeters })
        // Leaving at +2 h gives 2.1 mm, the series' value for that hour; adding the +3 h value
        // would have given 2.7.
        assertEquals(2.1, along.rainMm, 1e-9)

        val options = repo.departures(route, hour, hours = 5)
        // These are six departures, hours 0 to 5, ordered by rain. Each one gets the rain of its
        // own hour in the series, and of the two dry ones, hour 0 comes before hour 5.
        assertEquals(listOf(0L, 5L, 4L, 3L, 1L, 2L), options.map { (it.departure.epochSecond - hour.epochSecond) / 3600 })
        assertEquals(listOf(0.0, 0.0, 0.2, 0.6, 1.4, 2.1), options.map { it.rainMm })
    }

    @Test(expected = IOException::class)
    fun serviceErrorIsRaised(): Unit = runBlocking { repo.forecastAt(LatLon(95.0, 0.0)) }

    @Test fun rainAheadIsSpoken() {
        // The list is thread-safe because the speaking callback may run on another thread than the
        // polling loop.
        val spoken = CopyOnWriteArrayList<String>()
        val alerts = RideAlerts(repo, SettingsRepository(ApplicationProvider.getApplicationContext()), CoroutineScope(Dispatchers.Unconfined))
        alerts.start { spoken += it }
        alerts.onFix(Fix(orleans, 5.0, null, null))
        val deadline = System.currentTimeMillis() + 5000
        // The language is not forced here, so either the English or the French word counts. The
        // loop waits up to 5 s.
        while (spoken.none { "Rain" in it || "Pluie" in it } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // On failure, the message lists everything that was spoken.
        assertTrue(spoken.toString(), spoken.any { "Rain" in it || "Pluie" in it })
    }
}

package fr.garvolin.app.ui.map

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.GarvoLinApp
import fr.garvolin.app.geocoding.Place
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.Lang
import fr.garvolin.app.routing.LatLon
import java.time.Duration
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = GarvoLinApp::class)
class MapJobsTest {
    private val app: GarvoLinApp = ApplicationProvider.getApplicationContext()
    private lateinit var vm: MapViewModel

    @Before fun setUp() {
        I18n.force(Lang.FR)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        vm = MapViewModel(app)
    }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout: $what; ui=${vm.ui.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun fix(lat: Double, lon: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        val l = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = System.nanoTime(); speed = 5f }
        shadowOf(lm).simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun placeSearchedAndRouteShown() {
        fix(48.8566, 2.3522)
        await("fix") { vm.ui.value.fix != null }
    }
}

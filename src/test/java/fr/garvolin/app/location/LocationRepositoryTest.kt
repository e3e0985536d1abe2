package fr.garvolin.app.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.routing.LatLon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun fixGivenToTheLocationManagerIsDelivered() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var fix: Fix? = null
        CoroutineScope(Dispatchers.Main.immediate).launch { fix = LocationRepository(app).updates().first() }
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.19; longitude = 5.72; accuracy = 4f; speed = 5f; bearing = 90f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = System.nanoTime()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LatLon(45.19, 5.72), fix!!.position)
        assertEquals(90.0, fix!!.bearingDegrees!!, 0.0)
        assertNull(fix!!.altitudeMeters)
    }

    @Test fun withoutPermissionTheFlowEndsWithNoFix() = runBlocking {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(emptyList<Fix>(), withTimeout(5_000) { LocationRepository(app).updates().toList() })
    }
}

package fr.garvolin.app.geocoding

import android.app.Application
import fr.garvolin.app.routing.LatLon
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlacesJobsTest {
    private class Fixed(val answer: () -> List<Place>) : Geocoder {
        override suspend fun search(query: String, near: LatLon?) = answer()
    }
    private fun place(name: String, lat: Double, rel: Double? = null) = Place(name, "", LatLon(lat, 5.0), rel)

    @Test fun searchMergesStrongAddressesThenPhotonThenWeakOnes() = runBlocking {
        val ban = Fixed { listOf(place("Rue forte", 45.0, 0.9), place("Rue faible", 45.1, 0.5)) }
        val photon = Fixed { listOf(place("Gare", 45.2), place("Rue forte bis", 45.0001)) } // 11 m away: a duplicate
        assertEquals(listOf("Rue forte", "Gare", "Rue faible"), CompositeGeocoder(ban, photon).search("rue", null).map { it.name })
        val down = Fixed { throw GeocodingException("hors ligne") }
        assertEquals(listOf("Gare", "Rue forte bis"), CompositeGeocoder(down, photon).search("rue", LatLon(45.0, 5.0)).map { it.name })
        val both = runCatching { CompositeGeocoder(down, Fixed { throw IllegalStateException() }).search("rue", null) }
        assertEquals("hors ligne", both.exceptionOrNull()?.message)
    }

    @Test fun favouritesAndRecentsAreKept() {
        val context = RuntimeEnvironment.getApplication()
        val store = PlacesStore(context)
        store.setFavorite(FavoriteKind.HOME, place("Maison 1", 45.0))
        store.setFavorite(FavoriteKind.HOME, place("Maison 2", 45.1))
        store.setFavorite(FavoriteKind.OTHER, place("Lac", 45.2))
        store.setFavorite(FavoriteKind.OTHER, place("Col", 45.3))
        store.setFavorite(FavoriteKind.WORK, place("Bureau", 45.30001)) // the same spot as "Col": replaces it
        assertEquals(listOf("Maison 2", "Bureau", "Lac"), store.favorites.value.map { it.place.name })
        (1..10).forEach { store.addRecent(place("R$it", 46.0 + it / 100.0)) }
        store.addRecent(place("R3 encore", 46.03))
        val reopened = PlacesStore(context)
        assertEquals(listOf("R3 encore", "R10", "R9", "R8", "R7", "R6", "R5", "R4"), reopened.recents.value.map { it.name })
        assertEquals(store.favorites.value, reopened.favorites.value)
    }
}

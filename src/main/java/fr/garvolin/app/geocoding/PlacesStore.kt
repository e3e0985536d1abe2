/*
 * Keeps favourites, recent places and the parked-bike position as JSON in the "places"
 * SharedPreferences, and exposes each as a StateFlow loaded from storage when the store is built.
 * Every mutator first replaces the flow value, then rewrites the whole list or record with an
 * asynchronous apply, so observers see a change before it reaches disk. Favourites and recents
 * share one flat row format, with recents using an empty kind. Stored JSON that fails to decode is
 * treated as absent.
 */
package fr.garvolin.app.geocoding

import android.content.Context
import android.content.SharedPreferences
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.LatLon
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Mutable, persisted store for favourites, recents and the parked bike. */
class PlacesStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("places", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Kinds are read back with valueOf, so each stored kind string must match a FavoriteKind
     * constant name.
     */
    private val _favorites = MutableStateFlow(load(KEY_FAVORITES).map {
        Favorite(FavoriteKind.valueOf(it.kind), it.toPlace())
    })
    val favorites: StateFlow<List<Favorite>> = _favorites.asStateFlow()

    private val _recents = MutableStateFlow(load(KEY_RECENTS).map { it.toPlace() })
    val recents: StateFlow<List<Place>> = _recents.asStateFlow()

    private val _parkedBike = MutableStateFlow(
        prefs.getString(KEY_BIKE, null)?.let { runCatching { json.decodeFromString(ParkedBike.serializer(), it) }.getOrNull() },
    )
    val parkedBike: StateFlow<ParkedBike?> = _parkedBike.asStateFlow()

    /** Records where the bike was parked. */
    fun parkBike(position: LatLon, now: Long = System.currentTimeMillis()) {
        val bike = ParkedBike(position.lat, position.lon, now)
        _parkedBike.value = bike
        // apply() commits in the background; the in-memory value set above is what readers see
        // immediately.
        prefs.edit().putString(KEY_BIKE, json.encodeToString(ParkedBike.serializer(), bike)).apply()
    }

    fun forgetBike() {
        _parkedBike.value = null
        prefs.edit().remove(KEY_BIKE).apply()
    }

    /** Sets or replaces a favourite; every kind except OTHER keeps a single entry. */
    fun setFavorite(kind: FavoriteKind, place: Place) {
        // Setting HOME drops any earlier HOME plus any favourite of any kind within 30 of the new
        // place; setting OTHER drops only the nearby ones.
        val rest = _favorites.value.filterNot { (kind != FavoriteKind.OTHER && it.kind == kind) || samePlace(it.place, place) }
        // sortedBy is stable, so a new OTHER lands after the existing OTHER entries.
        _favorites.value = (rest + Favorite(kind, place)).sortedBy { it.kind.ordinal }
        save(KEY_FAVORITES, _favorites.value.map { Stored.of(it.place, it.kind.name) })
    }

    fun removeFavorite(favorite: Favorite) {
        // Removes only the first entry equal to the given favourite.
        _favorites.value = _favorites.value - favorite
        save(KEY_FAVORITES, _favorites.value.map { Stored.of(it.place, it.kind.name) })
    }

    /** Records a recent place; keeps only the most recent [MAX_RECENTS] distinct places. */
    fun addRecent(place: Place) {
        // With eight recents, adding one near the third moves it to the front; adding a new place
        // pushes out the oldest.
        _recents.value = (listOf(place) + _recents.value.filterNot { samePlace(it, place) }).take(MAX_RECENTS)
        save(KEY_RECENTS, _recents.value.map { Stored.of(it, "") })
    }

    /**
     * A missing key or undecodable JSON yields an empty list.
     */
    private fun load(key: String): List<Stored> = prefs.getString(key, null)
        ?.let { runCatching { json.decodeFromString(ListSerializer(Stored.serializer()), it) }.getOrNull() }
        ?: emptyList()

    private fun save(key: String, items: List<Stored>) {
        prefs.edit().putString(key, json.encodeToString(ListSerializer(Stored.serializer()), items)).apply()
    }

    @Serializable private data class Stored(
        val name: String,
        val detail: String,
        val lat: Double,
        val lon: Double,
        val kind: String,
    ) {
        fun toPlace() = Place(name, detail, LatLon(lat, lon))
        companion object {
            fun of(p: Place, kind: String) = Stored(p.name, p.detail, p.position.lat, p.position.lon, kind)
        }
    }

    private companion object {
        const val MAX_RECENTS = 8
        const val KEY_FAVORITES = "favorites"
        const val KEY_RECENTS = "recents"
        const val KEY_BIKE = "parked_bike"
    }
}

/** Two places count as the same for de-duplication if their GeoMath distance is below 30. */
private fun samePlace(a: Place, b: Place): Boolean =
    GeoMath.distance(a.position, b.position) < 30.0

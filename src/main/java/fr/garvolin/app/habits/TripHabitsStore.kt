package fr.garvolin.app.habits

import android.content.Context
import fr.garvolin.app.geocoding.Place
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Trip history in the app-private files dir, stored as a plain JSON array.
 * Trims entries older than [TripHabits.WINDOW_DAYS] on every write.
 */
class TripHabitsStore(context: Context) {
    private val file = File(context.filesDir, "trip_habits.json")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Must follow [file] and [json], because load() reads both during construction.
     */
    private val _trips = MutableStateFlow(load())
    val trips: StateFlow<List<TripRecord>> = _trips.asStateFlow()

    /**
     * A missing, unreadable or malformed file gives an empty history, which the next write
     * replaces.
     */
    private fun load(): List<TripRecord> = if (!file.isFile) emptyList() else runCatching {
        json.decodeFromString(ListSerializer(TripRecord.serializer()), file.readText())
    }.getOrDefault(emptyList())

    /** Log a trip to [place]. */
    fun record(place: Place, at: Long = System.currentTimeMillis()) {
        // Age is measured from the new trip's time, then only the 300 most recently added entries
        // stay.
        val next = (_trips.value + TripRecord(place.name, place.detail, place.position.lat, place.position.lon, at))
            .filter { at - it.at <= TripHabits.WINDOW_DAYS * 86_400_000L }
            .takeLast(300) // hard cap
        _trips.value = next
        runCatching { file.writeText(json.encodeToString(ListSerializer(TripRecord.serializer()), next)) }
    }

    fun clear() {
        _trips.value = emptyList()
        file.delete()
    }
}

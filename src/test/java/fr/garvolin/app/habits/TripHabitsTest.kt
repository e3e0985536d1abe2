package fr.garvolin.app.habits

import fr.garvolin.app.routing.LatLon
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.*
import org.junit.Test

class TripHabitsTest {
    @Test fun habitsSuggestTheUsualDestinationAtThisHour() {
        val monday = ZonedDateTime.of(2024, 3, 4, 8, 0, 0, 0, ZoneOffset.UTC)
        fun trip(day: Long, hour: Int = 8) = TripRecord("Bureau", "", 45.5, 5.5, monday.plusDays(day).withHour(hour).toInstant().toEpochMilli())
        val trips = listOf(trip(0), trip(1), trip(2, 9), trip(3, 18))
        val thursday = monday.plusDays(3).withMinute(30).toInstant().toEpochMilli()
        val home = LatLon(45.0, 5.0)
        val s = TripHabits.suggest(trips, thursday, home, ZoneOffset.UTC).single()
        assertEquals("Bureau" to 3, s.place.name to s.count)
        assertEquals(8, s.usualHour)
        assertTrue(TripHabits.suggest(trips, monday.plusDays(5).toInstant().toEpochMilli(), home, ZoneOffset.UTC).isEmpty()) // Saturday
        assertTrue(TripHabits.suggest(trips, thursday, LatLon(45.5, 5.501), ZoneOffset.UTC).isEmpty()) // already there
        assertTrue(TripHabits.suggest(trips.drop(1), thursday, home, ZoneOffset.UTC).isEmpty()) // two trips are no habit
    }
}

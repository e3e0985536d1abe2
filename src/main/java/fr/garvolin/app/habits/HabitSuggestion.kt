package fr.garvolin.app.habits

import fr.garvolin.app.geocoding.Place

/** One predicted destination for the moment, with the evidence behind it. */
data class HabitSuggestion(
    val place: Place,
    val usualHour: Int,    // the typical departure hour (0-23)
    val count: Int,        // how many times recently
    val distanceMeters: Double,
)

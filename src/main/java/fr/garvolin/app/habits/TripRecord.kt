package fr.garvolin.app.habits

import kotlinx.serialization.Serializable

/** One past trip to a destination. */
@Serializable
data class TripRecord(val name: String, val detail: String, val lat: Double, val lon: Double, val at: Long)

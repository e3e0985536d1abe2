package fr.garvolin.app.settings

import kotlinx.serialization.Serializable

/** Un capteur mémorisé. */
@Serializable
data class SavedSensor(val address: String, val name: String, val kind: String)

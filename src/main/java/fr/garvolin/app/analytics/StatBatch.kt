package fr.garvolin.app.analytics

import kotlinx.serialization.Serializable

// Serialized batch of analytics events with the sender's metadata.
@Serializable
internal data class StatBatch(
    val iid: String,
    val v: String,
    val sdk: Int,
    val lang: String,
    val f: List<String>,
    val events: List<StatEvent>,
)

package fr.garvolin.app.analytics

import kotlinx.serialization.Serializable

// A single analytics event; p and x are optional, n is a repeat count defaulting to 1.
@Serializable
data class StatEvent(
    val e: String,
    val p: String? = null,
    val n: Int = 1,
    val x: Double? = null,
)

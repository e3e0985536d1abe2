/*
 * Holds remote configuration values decoded with kotlinx.serialization.
 */
package fr.garvolin.app.premium

import kotlinx.serialization.Serializable

/**
 * Omitted fields take their defaults, so missing free_loops yields 3.
 */
@Serializable
data class RemoteConfigData(
    val version: Int = 0,
    val monetization: Boolean = false,
    val free_loops: Int = 3,
    val features: Map<String, FeatureAccess> = emptyMap(),
)

package fr.garvolin.app.routing

import kotlinx.serialization.json.JsonPrimitive

/**
 * Shorthands that wrap a Double or String as a JSON primitive.
 */
private fun Double.toJson(): JsonPrimitive = JsonPrimitive(this)
private fun String.toJson(): JsonPrimitive = JsonPrimitive(this)

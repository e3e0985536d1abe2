/*
 * Holds the month key and the route keys already counted in it.
 */
package fr.garvolin.app.premium

data class LoopQuotaState(
    val month: String,
    val used: Set<String>,
)

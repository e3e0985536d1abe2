/*
 * Immutable value pairing a session id with its URL, compared by both fields.
 */
package fr.garvolin.app.live

data class LiveSession(
    val id: String,
    val url: String,
)

/*
 * Holds one selectable voice and builds its display label by putting a gender icon in front of the
 * name.
 */
package fr.garvolin.app.navigation

data class VoiceOption(
    val id: String,
    val name: String,
    val gender: VoiceGender,
    val detail: String,
) {
    // Unknown gender shows a neutral icon.
    val label: String
        get() {
            val icon = when (gender) { VoiceGender.FEMALE -> "\uD83D\uDC69"; VoiceGender.MALE -> "\uD83D\uDC68"; else -> "🗣️" }
            return "$icon $name"
        }
}

package fr.garvolin.app.safety

/** État du compte à rebours avant l'envoi de l'alerte. */
data class CrashAlert(
    val secondsLeft: Int,
    val sent: Boolean = false,
    val error: String? = null,
)

package fr.garvolin.app.routing

/**
 * Échec du moteur de routage, avec une [cause] technique éventuelle.
 */
class RoutingException(
    message: String,
    cause: Throwable? = null,
    /** Vrai si l'échec vient du réseau. */
    val network: Boolean = false,
    /** Vrai si l'échec vient d'un palier premium indisponible. */
    val premiumRequired: Boolean = false,
    /** Vrai si le message est déjà lisible par l'utilisateur. */
    val friendly: Boolean = false,
) : Exception(message, cause)

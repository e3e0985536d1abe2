package fr.garvolin.app.premium

import kotlinx.serialization.Serializable

/**
 * Contrôle d'une fonctionnalité premium servi par le remote_config.
 * Par défaut (absent) : accès « premium », sans coupure.
 */
@Serializable
data class FeatureAccess(
    /** "premium" = derrière le paywall ; "free" = gratuit pour tous. */
    val access: String = "premium",
    /** Coupe la fonctionnalité quel que soit l'accès. */
    val kill: Boolean = false,
    val reason: String = "",
    /** Fin de période gratuite (ISO yyyy-MM-dd). */
    val until: String? = null,
)

package fr.garvolin.app.premium

import java.time.LocalDate

/** Lecteur des contrôles de la config de release (remote_config.json). */
object Features {

    /**
     * Volatile so every thread reads the latest config once init swaps it in whole.
     */
    @Volatile var config = RemoteConfigData()
        private set

    fun init(cfg: RemoteConfigData) { config = cfg }

    /** Monétisation activée par la config distante. */
    val monetization: Boolean get() = config.monetization

    /** Nombre de boucles gratuites par mois, borné à 0–100. */
    val freeLoops: Int get() = config.free_loops.coerceIn(0, 100)

    /** Contrôle d'une clé, ou l'accès de repli si elle est absente. */
    private fun accessOf(key: String, fallback: String): FeatureAccess {
        // An absent key gives the fallback access with no kill.
        val f = config.features[key] ?: return FeatureAccess(access = fallback)
        // Période gratuite échue : retour à l'accès de repli.
        if (f.access == "free" && f.until != null && f.until < LocalDate.now().toString()) {
            // ISO yyyy-MM-dd text sorts in date order, and the strict < keeps the feature free
            // through the until day itself.
            return f.copy(access = fallback)
        }
        return f
    }

    /** Contrôle brut d'une fonctionnalité connue (UI). */
    fun access(f: PremiumFeature): FeatureAccess = accessOf(f.name, "premium")

    /** La fonctionnalité doit-elle être VISIBLE ? */
    fun visible(f: PremiumFeature, isPremium: Boolean): Boolean =
        visible(access(f), isPremium)

    /** La fonctionnalité est-elle UTILISABLE ? */
    fun unlocked(f: PremiumFeature, isPremium: Boolean): Boolean =
        unlocked(access(f), isPremium)

    /** Raison de coupure (kill) ou null. */
    fun killReason(f: PremiumFeature): String? {
        val a = access(f)
        // A kill with a blank reason still yields non-null text, so callers can show something.
        return if (a.kill) a.reason.ifBlank { "indisponible" } else null
    }

    /** Alertes de dangers : gratuites par défaut, désactivables par le kill. */
    fun hazards(isPremium: Boolean): Boolean =
        unlocked(accessOf("HAZARDS", "free"), isPremium)

    /**
     * Visibilité : masqué par le kill ; « premium » visible si la
     * monétisation est activée ou si l'utilisateur est premium.
     */
    private fun visible(a: FeatureAccess, isPremium: Boolean): Boolean =
        !a.kill && (a.access == "free" || (a.access == "premium" && (monetization || isPremium)))

    /**
     * Utilisation : masqué par le kill et par le verrou premium, sans
     * dépendre de la bascule monétisation.
     */
    private fun unlocked(a: FeatureAccess, isPremium: Boolean): Boolean =
        !a.kill && (a.access == "free" || (a.access == "premium" && isPremium))
}

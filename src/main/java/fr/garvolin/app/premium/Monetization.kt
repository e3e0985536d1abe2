package fr.garvolin.app.premium

/**
 * Faut-il AFFICHER les éléments de monétisation ? Vrai si la monétisation
 * est activée par la config distante, OU si l'utilisateur est premium.
 */
object Monetization {
    /**
     * Read on each call, so it follows a later Features.init.
     */
    val enabled: Boolean get() = Features.monetization

    /**
     * Premium users always see these elements.
     */
    fun showPremium(isPremium: Boolean): Boolean = enabled || isPremium
}

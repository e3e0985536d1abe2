package fr.garvolin.app.premium

import android.app.Activity
import kotlinx.coroutines.flow.StateFlow

/**
 * Accès à l'abonnement Premium : statut, prix, essai et achat.
 */
interface PremiumRepository {

    /** `true` si le statut premium est validé et encore actif. */
    val isPremium: StateFlow<Boolean?>

    /** Prix affichable, `null` tant qu'il n'est pas connu. */
    val formattedPrice: StateFlow<String?>

    /** Jours d'essai offerts par l'abonnement. */
    val trialDays: StateFlow<Int?>

    /** Lance l'achat depuis [activity]. */
    fun launchPurchase(activity: Activity)

    /** Rafraîchit l'état de l'achat. */
    fun refresh()

    /** La fonctionnalité [feature] est-elle débloquée ? */
    fun has(feature: PremiumFeature): Boolean = Features.unlocked(feature, isPremium.value == true)
}

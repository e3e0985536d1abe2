package fr.garvolin.app.premium

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Premium = abonnement Google Play ([productId]), ou code promo actif ([PromoStore.active]).
 * [isPremium] reste `null` tant que le Play Store n'a pas répondu. Le commutateur de débogage
 * [DebugPremiumOverride] ne valide pas l'achat : seul le Play Store (ou un code promo) le fait.
 */
class BillingPremiumRepository(
    context: Context,
    private val productId: String,
    scope: CoroutineScope,
    @Suppress("UNUSED_PARAMETER") debug: DebugPremiumOverride?,
    private val promo: PromoStore,
) : PremiumRepository {

    /** Abonnement possédé selon le Play Store ; `null` tant qu'inconnu. */
    @Volatile private var purchased: Boolean? = null
    private val _isPremium = MutableStateFlow(if (promo.active) true else null)
    override val isPremium: StateFlow<Boolean?> = _isPremium.asStateFlow()
    private val _formattedPrice = MutableStateFlow<String?>(null)
    override val formattedPrice: StateFlow<String?> = _formattedPrice.asStateFlow()
    private val _trialDays = MutableStateFlow<Int?>(null)
    override val trialDays: StateFlow<Int?> = _trialDays.asStateFlow()

    @Volatile private var offer: Pair<ProductDetails, String>? = null

    private val client = BillingClient(context, PurchasesUpdatedListener { result, purchases ->
        // Fin du parcours d'achat : une annulation ou une erreur ne change rien.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) onPurchases(purchases)
    })

    init {
        // Un code promo validé (ou expiré) met le statut à jour.
        scope.launch { promo.until.collect { publish() } }
        refresh()
    }

    override fun refresh() {
        if (client.isReady) return query()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) query()
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    override fun launchPurchase(activity: Activity) {
        val (details, token) = offer ?: return refresh()
        client.launchBillingFlow(activity, BillingFlowParams(details, token))
    }

    private fun query() {
        val product = QueryProductDetailsParams.Product(productId, BillingClient.ProductType.SUBS)
        client.queryProductDetailsAsync(QueryProductDetailsParams(listOf(product))) { result, list ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            val details = list.firstOrNull { it.productId == productId } ?: return@queryProductDetailsAsync
            val o = details.subscriptionOfferDetails?.firstOrNull() ?: return@queryProductDetailsAsync
            val phases = o.pricingPhases.pricingPhaseList
            offer = details to o.offerToken
            // Phase gratuite = essai ; la dernière phase est le prix récurrent.
            _trialDays.value = phases.firstOrNull { it.priceAmountMicros == 0L }?.let { periodToDays(it.billingPeriod) }
            _formattedPrice.value = phases.lastOrNull { it.priceAmountMicros > 0L }?.formattedPrice
        }
        client.queryPurchasesAsync(QueryPurchasesParams(BillingClient.ProductType.SUBS)) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) onPurchases(purchases)
        }
    }

    private fun onPurchases(purchases: List<Purchase>) {
        val owned = purchases.filter { productId in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // Un achat non confirmé est remboursé par le Play Store au bout de trois jours.
        owned.filter { !it.isAcknowledged }.forEach { client.acknowledgePurchase(AcknowledgePurchaseParams(it.purchaseToken)) {} }
        purchased = owned.isNotEmpty()
        publish()
    }

    private fun publish() {
        _isPremium.value = if (promo.active) true else purchased
    }
}

/** Durée ISO 8601 (ex. `P1M`, `P1Y`) convertie en jours approximatifs ; null si le format est invalide. */
fun periodToDays(iso: String): Int? {
    val m = Regex("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?").matchEntire(iso) ?: return null
    val (y, mo, w, d) = m.destructured
    // A month counts as 30 days and a year as 365, so P1Y2W gives 379.
    return (y.toIntOrNull() ?: 0) * 365 +
        (mo.toIntOrNull() ?: 0) * 30 +
        (w.toIntOrNull() ?: 0) * 7 +
        (d.toIntOrNull() ?: 0)
}

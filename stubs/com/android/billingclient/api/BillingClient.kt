// Stand-in for the Google Play Billing client (com.android.billingclient:billing), which Maven
// Central does not serve and which needs the Play Store app. Only the members that
// premium/BillingPremiumRepository calls. It always answers unpaid: no purchase is owned and a
// purchase flow ends without one. Only a test's own call, BillingClient.setPaidForTests(true),
// makes the store report the subscription as owned.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, details: List<ProductDetails>) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(result: BillingResult) }
interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class Purchase(val products: List<String>, val purchaseState: Int, val purchaseToken: String, isAcknowledged: Boolean) {
    var isAcknowledged = isAcknowledged
        internal set
    object PurchaseState { const val PURCHASED = 1; const val PENDING = 2 }
}

class ProductDetails(val productId: String, val productType: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String, val priceAmountMicros: Long, val billingPeriod: String)
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String)
}
class QueryPurchasesParams(val productType: String)
class AcknowledgePurchaseParams(val purchaseToken: String)
class BillingFlowParams(val productDetails: ProductDetails, val offerToken: String)

/**
 * The real BillingClient is abstract and is built with BillingClient.newBuilder(context). This one
 * is a plain class, and its context is never used.
 */
class BillingClient(@Suppress("UNUSED_PARAMETER") context: Context, private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    /**
     * Here setup always succeeds, and the listener is called before startConnection returns. The
     * real client reports setup later, once it is bound to the Play Store's billing service, and
     * that setup can fail.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() { isReady = false }

    /** The store's catalogue: one subscription, a free trial then a monthly price. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!isReady) return listener.onProductDetailsResponse(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), emptyList())
        val found = params.productList
            .filter { it.productId == CATALOGUE_PRODUCT && it.productType == ProductType.SUBS }
            .map {
                val phases = listOf(
                    ProductDetails.PricingPhase("Gratuit", 0L, "P7D"),
                    ProductDetails.PricingPhase("2,99 €", 2_990_000L, "P1M"),
                )
                ProductDetails(it.productId, it.productType, listOf(
                    ProductDetails.SubscriptionOfferDetails("offer-${it.productId}", ProductDetails.PricingPhases(phases)),
                ))
            }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        if (!isReady) return listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), emptyList())
        val owned = testPurchase?.takeIf { params.productType == ProductType.SUBS }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), listOfNotNull(owned))
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        testPurchase?.takeIf { it.purchaseToken == params.purchaseToken }?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    /** The purchase sheet: no payment can be made here, so the flow ends without a purchase. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        activity.runOnUiThread {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "no payment on this device"), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    object ProductType { const val SUBS = "subs" }
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
    }

    companion object {
        private const val CATALOGUE_PRODUCT = "garvolin_premium"
        @Volatile private var testPurchase: Purchase? = null

        /** Test hook, the only way to be paid: the store then reports the subscription as owned. */
        @JvmStatic
        fun setPaidForTests(paid: Boolean) {
            testPurchase = if (paid) Purchase(listOf(CATALOGUE_PRODUCT), Purchase.PurchaseState.PURCHASED, "test-token", false) else null
        }
    }
}

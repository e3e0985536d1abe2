package fr.garvolin.app.premium

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingPremiumRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun repo() = BillingPremiumRepository(
        ctx, "garvolin_premium", CoroutineScope(Dispatchers.Unconfined),
        DebugPremiumOverride(ctx), PromoStore(ctx, OkHttpClient(), "http://127.0.0.1:9"),
    )

    @After fun unpaid() = BillingClient.setPaidForTests(false)

    @Test fun unpaidPaywallShowsOfferAndPurchaseEndsUnpaid() {
        DebugPremiumOverride(ctx).set(true)  // the debug switch passes no check
        val r = repo()
        assertEquals(false, r.isPremium.value)
        assertEquals("2,99 €", r.formattedPrice.value)
        assertEquals(7, r.trialDays.value)
        r.launchPurchase(Robolectric.buildActivity(Activity::class.java).setup().get())
        r.refresh()
        assertEquals(false, r.isPremium.value)
    }

    @Test fun activePromoCountsAsPremium() {
        ctx.getSharedPreferences("promo", Context.MODE_PRIVATE).edit()
            .putString("until", LocalDate.now().plusDays(1).toString()).commit()
        assertEquals(true, repo().isPremium.value)
    }

    @Test fun purchaseOwnedInTheStoreIsPremium() {
        val r = repo()
        BillingClient.setPaidForTests(true)
        r.refresh()
        assertEquals(true, r.isPremium.value)
    }
}

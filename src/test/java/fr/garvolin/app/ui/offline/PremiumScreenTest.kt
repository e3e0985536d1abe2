/*
 * Renders the premium screens in a bare ComponentActivity with a lazily built AppContainer in
 * French, against the replacement servers. The tests cover an unpaid paywall, a refused promo
 * code, and a paid flow that downloads an offline area and then deletes it. BillingClient's test
 * switch decides the paid state. unpaid resets it after every test, so a paid test does not leak
 * into the next.
 */
package fr.garvolin.app.ui.offline

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import fr.garvolin.app.AppContainer
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.Lang
import fr.garvolin.app.testing.TestServers
import fr.garvolin.app.ui.HostActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PremiumScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Lazy, so the servers start and French is forced before the container exists, and only when a
     * test first uses it.
     */
    private val container by lazy {
        TestServers.start()
        I18n.force(Lang.FR)
        AppContainer(ApplicationProvider.getApplicationContext(), CoroutineScope(Dispatchers.Main))
    }

    @After fun unpaid() = BillingClient.setPaidForTests(false)

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun paywallOpensUnpaidWithPriceAndTrial() {
        rule.setContent { PremiumScreen(container, null, { null }) {} }
        waitForText("Essayer gratuitement 7 jours")
        rule.onNodeWithText("puis 2,99 €, sans engagement").assertExists()
        rule.onNodeWithText("Essayer gratuitement 7 jours").performClick()
        // assertNotEquals with true also accepts null, so the check only rules out premium being
        // granted by tapping the trial.
        assertNotEquals(true, container.premium.isPremium.value)
    }

    @Test fun promoCodeRefusedWithTheServersMessage() {
        rule.setContent { RedeemDialog(container) {} }
        // Typed into the field labelled Code; the refusal text that must appear comes from the
        // server.
        rule.onNodeWithText("Code").performTextInput("velo-2026")
        rule.onNodeWithText("Valider").performClick()
        waitForText("Code inconnu ou expiré")
        assertNotEquals(true, container.premium.isPremium.value)
    }

    // A tall screen keeps the list in view (not for the dialog: robolectric#8460).
    @Config(qualifiers = "w411dp-h1200dp")
    @Test fun premiumAreaDownloadedListedThenDeleted() {
        BillingClient.setPaidForTests(true)
        // refresh re-reads the paid state that was switched on just above.
        container.premium.refresh()
        rule.setContent { PremiumScreen(container, null, { null }) {} }
        rule.onNodeWithText("Ville ou lieu à maîtriser").performTextInput("Orléans")
        rule.waitUntil(10_000) {
            // The typed text also matches in the search field, so text fields are excluded and
            // only clickable suggestions are kept.
            rule.onAllNodes(hasText("Orléans") and hasClickAction() and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onAllNodes(hasText("Orléans") and hasClickAction() and !hasSetTextAction()).onFirst().performClick()
        rule.onNodeWithText("Maîtriser Orléans hors-ligne").performClick()
        // The area must be listed as ready, and its routing data ready as well, before it is
        // deleted.
        waitForText("Prête ·")
        rule.waitUntil(10_000) { container.offlineRoutingData.segments.value.any { it.ready } }
        rule.onNodeWithContentDescription("Supprimer").performClick()
        rule.waitForIdle()
        // Deleting empties the offline areas list and removes its ready line from the screen.
        assertTrue(container.offlineMaps.areas.value.isEmpty())
        rule.onNodeWithText("Prête ·", substring = true).assertDoesNotExist()
    }
}

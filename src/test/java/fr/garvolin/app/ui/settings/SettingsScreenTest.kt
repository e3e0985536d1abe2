package fr.garvolin.app.ui.settings

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.Lang
import fr.garvolin.app.settings.SettingsRepository
import fr.garvolin.app.ui.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun settingKeptAfterRestartAndSecondBikeAsksForPremium() {
        I18n.force(Lang.FR)
        val ctx: Context = ApplicationProvider.getApplicationContext()
        var paywall = false
        rule.setContent { SettingsScreen(SettingsRepository(ctx), false, { paywall = true }, {}, {}) }
        rule.onNodeWithText("Téléphone du contact d'urgence").performScrollTo().performTextInput("0611223344")
        rule.onNodeWithText("Ajouter un vélo").performScrollTo().performClick()
        // A new repository on the same context stands for the app's next start.
        assertEquals("0611223344", SettingsRepository(ctx).current.emergencyPhone)
        assertTrue(paywall)
    }
}

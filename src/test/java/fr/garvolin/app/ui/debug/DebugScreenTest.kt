/*
 * Renders DebugScreen in a bare ComponentActivity and checks that a warning logged after
 * composition shows up as a line with its level letter and tag.
 */
package fr.garvolin.app.ui.debug

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.AppContainer
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.testing.TestServers
import fr.garvolin.app.ui.HostActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DebugScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun listsALoggedLine() {
        // The servers are started before AppContainer is built, since the server settings must be
        // in place before BuildConfig is first read.
        TestServers.start()
        val container = AppContainer(ApplicationProvider.getApplicationContext(), CoroutineScope(Dispatchers.Main))
        rule.setContent { DebugScreen(container) {} }
        // This is logged after setContent, so the screen must pick up new lines and not only those
        // present when it was first composed.
        DebugLog.w("Trip", "étape 2 trop longue")
        rule.onNodeWithText("W Trip: étape 2 trop longue", substring = true).assertExists()
    }
}

/*
 * A JUnit rule that adds ComponentActivity to Robolectric's package manager so that a compose rule
 * can launch it. It must run before that rule, hence order 0 in the tests.
 */
package fr.garvolin.app.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Registers the screens' host activity, which the app's manifest does not declare (rule order 0). */
class HostActivity : ExternalResource() {
    override fun before() {
        val app: Application = ApplicationProvider.getApplicationContext()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

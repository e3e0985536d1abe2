/*
 * Checks the quick widget. Every QuickAction must map back from its intent action. Each of the
 * three buttons, on a widget created through Robolectric's AppWidgetManager shadow, must start
 * MainActivity with its own action.
 */
package fr.garvolin.app.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.MainActivity
import fr.garvolin.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QuickWidgetTest {

    @Test fun actionsMapBackAndOthersAreNull() {
        // Each entry's action string must give that entry back, while null and an unrelated action
        // give null.
        QuickAction.entries.forEach { assertEquals(it, QuickAction.of(it.action)) }
        assertNull(QuickAction.of(null))
        assertNull(QuickAction.of("android.intent.action.MAIN"))
    }

    @Test fun eachButtonOpensMainActivityWithItsAction() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(QuickWidget::class.java, R.layout.widget_quick))
        val buttons = mapOf(R.id.widget_home to QuickAction.HOME, R.id.widget_loop to QuickAction.LOOP, R.id.widget_work to QuickAction.WORK)
        for ((id, quick) in buttons) {
            view.findViewById<Button>(id).performClick()
            // nextStartedActivity takes the oldest recorded intent and removes it, so each pass
            // reads the intent of its own click.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component?.className)
            assertEquals(quick, QuickAction.of(started.action))
        }
    }
}

/*
 * Hooks the start of the JUnit run so the shared servers are up before the first test class loads.
 */
package fr.garvolin.app.testing

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Surefire listener (pom: surefire <properties> listener = this class): starts the replacement
 * servers before any test class runs, so no Robolectric sandbox reads BuildConfig before them.
 */
class TestServersListener : RunListener() {
    override fun testRunStarted(description: Description?) = TestServers.start()
}

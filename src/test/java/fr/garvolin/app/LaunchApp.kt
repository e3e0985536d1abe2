package fr.garvolin.app

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.testing.TestServers
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Start command (README): `mvn -q test -Dtest=LaunchApp`, kept out of the normal test run.
 * Robolectric is the host: it creates GarvoLinApp and launches MainActivity from the manifest, the
 * replacement servers answer for the real ones. The launcher lets the app settle, prints the text of
 * the screen (Compose semantics tree) and writes target/launch.png. System properties:
 * - garvolin.intent: an intent delivered at launch: `view:<file or uri>` (VIEW, a GPX file),
 *   `send:<file>` (SEND with EXTRA_STREAM), `garvolin://…` (a link), `antitheft`, or any other
 *   text as the intent's action (e.g. a widget action `fr.garvolin.app.QUICK_HOME`);
 * - garvolin.clicks: texts to click in turn, comma separated (e.g. "Let's go,Rides");
 * - garvolin.fix: `lat,lon`, a GPS fix given by the device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LaunchApp {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic @BeforeClass fun servers() = TestServers.start()
    }

    @Test fun launch() {
        val app = ApplicationProvider.getApplicationContext<GarvoLinApp>()
        // The user grants what the app asks (the host's permission dialog).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val scenario = ActivityScenario.launch<MainActivity>(launchIntent(app, System.getProperty("garvolin.intent")))
        System.getProperty("garvolin.fix")?.split(',')?.let { (lat, lon) -> fix(app, lat.trim().toDouble(), lon.trim().toDouble()) }
        settle()
        System.getProperty("garvolin.clicks")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { text ->
            println("== click \"$text\"")
            rule.onAllNodesWithText(text, useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
            settle()
        }
        println(screenText())
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val out = File("target/launch.png").absoluteFile
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot ${out.path} (${v.width}x${v.height})")
        }
    }

    private fun launchIntent(app: GarvoLinApp, spec: String?): Intent {
        val i = Intent(app, MainActivity::class.java)
        fun uriOf(s: String) = if (s.contains("://")) Uri.parse(s) else Uri.fromFile(File(s).absoluteFile)
        when {
            spec.isNullOrBlank() -> i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            spec.startsWith("view:") -> i.setAction(Intent.ACTION_VIEW).setDataAndType(uriOf(spec.removePrefix("view:")), "application/gpx+xml")
            spec.startsWith("send:") -> i.setAction(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, uriOf(spec.removePrefix("send:")))
            spec.startsWith("garvolin://") -> i.setAction(Intent.ACTION_VIEW).setData(Uri.parse(spec))
            spec == "antitheft" -> i.setAction(MainActivity.ACTION_ANTITHEFT)
            else -> i.setAction(spec)
        }
        println("== launch $i")
        return i
    }

    private fun fix(app: GarvoLinApp, lat: Double, lon: Double) {
        val l = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = System.nanoTime() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
    }

    /** Lets the main looper run for a few seconds, so work on other threads (servers) comes back. */
    private fun settle() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        rule.waitForIdle()
    }

    /** The texts of every Compose root (the screen and any dialog), indented by depth. */
    private fun screenText(): String = buildString {
        val roots = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        roots.forEachIndexed { n, root ->
            append("== screen, root ${n + 1}/${roots.size}\n")
            // A selected chip or tab marks the first text beneath it with "*".
            fun walk(node: SemanticsNode, depth: Int, mark: Boolean): Boolean {
                val c = node.config
                var m = mark || c.getOrNull(SemanticsProperties.Selected) == true
                val parts = listOfNotNull(
                    c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                    c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
                    c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
                )
                var d = depth
                if (parts.isNotEmpty()) {
                    append("  ".repeat(depth)).append(if (m) "* " else "").append(parts.joinToString(" ")).append('\n')
                    d++; m = false
                }
                node.children.forEach { m = walk(it, d, m) }
                return m && !mark
            }
            walk(root, 0, false)
        }
    }
}

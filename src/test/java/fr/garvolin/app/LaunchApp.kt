package fr.garvolin.app

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.testing.SmsService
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.GraphicsMode

/**
 * Start command (README): `mvn -q test -Dtest=LaunchApp`, kept out of the normal test run.
 * Robolectric is the host: it creates GarvoLinApp and launches MainActivity from the manifest, the
 * replacement servers answer for the real ones. The launcher lets the app settle, prints the text of
 * the screen (Compose semantics tree) and writes target/launch.png. System properties:
 * - garvolin.intent: an intent delivered at launch: `view:<file or uri>` (VIEW, a GPX file),
 *   `send:<file>` (SEND with EXTRA_STREAM), `garvolin://…` (a link), `antitheft`, or any other
 *   text as the intent's action (e.g. a widget action `fr.garvolin.app.QUICK_HOME`);
 * - garvolin.clicks: texts to click in turn, comma separated (e.g. "Let's go,Rides"); `type:<text>`
 *   types the text into the first text field instead, `type:<label>=<text>` into the field so labelled;
 *   `wait:<seconds>` lets that much time pass;
 * - garvolin.fix: `lat,lon`, a GPS fix given by the device, again after each click.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Wider screens keep Compose dialogs from getting idle under Robolectric here (AppNotIdleException).
@Config(qualifiers = "w320dp-h700dp")
class LaunchApp {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic @BeforeClass fun servers() = TestServers.start()
    }

    @Test fun launch() {
        val app = ApplicationProvider.getApplicationContext<GarvoLinApp>()
        // The user grants what the app asks (the host's permission dialog).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS)
        SmsService.register()
        // The device is online (a validated network), through to the replacement servers.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val scenario = ActivityScenario.launch<MainActivity>(launchIntent(app, System.getProperty("garvolin.intent")))
        // Like a GPS, the device gives its fix again after each step, so a screen that listens later gets it.
        val device = { System.getProperty("garvolin.fix")?.split(',')?.let { (lat, lon) -> fix(app, lat.trim().toDouble(), lon.trim().toDouble()) } }
        device()
        settle()
        System.getProperty("garvolin.clicks")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { text ->
            println("== click \"$text\"")
            if (text.startsWith("type:")) text.removePrefix("type:").split('=', limit = 2).let { parts ->
                // `type:<label>=<text>` picks the field by its label; `type:<text>` takes the first one.
                val field = if (parts.size == 2) hasSetTextAction() and hasText(parts[0]) else hasSetTextAction()
                rule.onAllNodes(field).onFirst().apply { runCatching { performScrollTo() } }.performTextInput(parts.last())
            }
            else if (text.startsWith("wait:")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(text.removePrefix("wait:").toLong()))
            else rule.onAllNodesWithText(text, useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
            settle()
            device()
        }
        println(screenText())
        ShadowToast.getTextOfLatestToast()?.let { println("== last toast: $it") }
        scenario.onActivity { a ->
            // A dialog is a window of its own: one more picture for each shown.
            val windows = listOf(a.window) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window }
            windows.forEachIndexed { n, w ->
                val v = w.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                save(bmp, if (n == 0) "target/launch.png" else "target/launch-${n + 1}.png")
            }
        }
    }

    private fun save(bmp: Bitmap, path: String) {
        val out = File(path).absoluteFile
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${out.path} (${bmp.width}x${bmp.height})")
    }

    /** The launch intent; a launcher, file or link intent finds its activity through the manifest's filters. */
    private fun launchIntent(app: GarvoLinApp, spec: String?): Intent {
        fun uriOf(s: String) = if (s.contains("://")) Uri.parse(s) else Uri.fromFile(File(s).absoluteFile)
        val i = when {
            spec.isNullOrBlank() -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            spec.startsWith("view:") -> Intent(Intent.ACTION_VIEW).setDataAndType(uriOf(spec.removePrefix("view:")), "application/gpx+xml")
            spec.startsWith("send:") -> Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, uriOf(spec.removePrefix("send:")))
            spec.startsWith("garvolin://") -> Intent(Intent.ACTION_VIEW, Uri.parse(spec)).addCategory(Intent.CATEGORY_BROWSABLE)
            // The notification's and the widget's intents name MainActivity themselves.
            spec == "antitheft" -> Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_ANTITHEFT)
            else -> Intent(app, MainActivity::class.java).setAction(spec)
        }
        if (i.component == null) {
            val info = checkNotNull(app.packageManager.resolveActivity(i, 0)) { "no activity of the manifest takes $i" }
            i.setClassName(info.activityInfo.packageName, info.activityInfo.name)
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

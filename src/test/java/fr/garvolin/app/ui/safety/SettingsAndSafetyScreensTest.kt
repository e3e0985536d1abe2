/*
 * Tests the settings, crash-alert and anti-theft screens in a bare ComponentActivity with a real
 * SettingsRepository, SafetyMonitor and AntiTheftManager, in French. setUp grants SMS, registers
 * the SMS service and stores crash detection with an emergency contact. sms reads the last
 * multipart text kept by Robolectric's SmsManager, or null if none was sent. simulateFall composes
 * the settings with the alert overlay, taps the simulate button and returns the monitor once the
 * 60 s countdown shows. The tests then advance the main looper past that countdown.
 */
package fr.garvolin.app.ui.safety

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.telephony.SmsManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.antitheft.AntiTheftManager
import fr.garvolin.app.antitheft.TheftState
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.Lang
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.safety.SafetyMonitor
import fr.garvolin.app.settings.SettingsRepository
import fr.garvolin.app.testing.SmsService
import fr.garvolin.app.ui.settings.SettingsScreen
import fr.garvolin.app.ui.HostActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsAndSafetyScreensTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built on first use in setUp, once Robolectric's application exists.
     */
    private val settings by lazy { SettingsRepository(app) }
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams

    @Before fun setUp() {
        I18n.force(Lang.FR)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Registered again for each test, which also resets fails to false.
        SmsService.register()
        settings.update { it.copy(crashDetection = true, emergencyName = "Alice", emergencyPhone = "+33600000001") }
    }

    private fun simulateFall(): SafetyMonitor {
        val safety = SafetyMonitor(app, settings, CoroutineScope(Dispatchers.Main))
        rule.setContent {
            SettingsScreen(settings, false, {}, safety::simulate, {})
            // The overlay shows while alert holds a value, and tapping dismiss clears it.
            safety.alert.collectAsState().value?.let { CrashAlertOverlay(it, settings.current.emergencyName, safety::dismiss) }
        }
        rule.onNodeWithText("Simuler une chute").performScrollTo().performClick()
        rule.onNodeWithText("Sans réponse, Alice sera prévenu dans 60 s.").assertExists()
        return safety
    }

    @Test fun settingKeptAfterRestartAndSecondBikeAsksForPremium() {
        var paywall = false
        // Only the paywall callback matters here: it records that it was called.
        rule.setContent { SettingsScreen(settings, false, { paywall = true }, {}, {}) }
        rule.onNodeWithText("Nom du contact d'urgence").performScrollTo().performTextReplacement("Bob")
        rule.onNodeWithText("Ajouter un vélo").performScrollTo().performClick()
        // A new repository on the same context stands for the app's next start.
        assertEquals("Bob", SettingsRepository(app).current.emergencyName)
        assertTrue(paywall)
    }

    @Test fun simulatedFallCountsDownThenTextsTheEmergencyPhone() {
        simulateFall()
        // 61 s, one second past the 60 s countdown, so the send has already fired.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        rule.onNodeWithText("SMS envoyé à Alice.").assertExists()
        assertEquals("+33600000001", sms.destinationAddress)
    }

    @Test fun smsFailureWithoutAMessageIsNotShownAsSent() {
        SmsService.fails = true
        simulateFall()
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        rule.onNodeWithText("SMS non envoyé à Alice", substring = true).assertExists()
        // A failing send leaves no recorded message behind.
        assertNull(sms)
    }

    @Test fun imFineStopsTheCountdown() {
        val safety = simulateFall()
        rule.onNodeWithText("Je vais bien").performClick()
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        // Even 61 s after the tap there is no alert and no text.
        assertNull(safety.alert.value)
        assertNull(sms)
    }

    @Test fun armedAlarmRingsOnShakingAndStopsOnDisarm() {
        // A delay of 0 arms the alarm at once, and a text is sent on theft.
        settings.update { it.copy(antiTheftDelayS = 0, antiTheftSms = true) }
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accel)
        // The lambda supplies the position that is reported with the alarm.
        val manager = AntiTheftManager(app, settings, CoroutineScope(Dispatchers.Main)) { LatLon(47.39, 0.68) }
        rule.setContent { AntiTheftScreen(manager, settings) {} }
        rule.onNodeWithText("Activer l'alarme (départ différé)").performScrollTo().performClick()
        rule.onNodeWithText("Alarme antivol activée").assertExists()
        // The phone at rest in the bag (calibration), then the bike is moved.
        fun sample(x: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(x, 0f, 9.81f)).setTimestamp(1).build(),
        )
        // Sixteen samples at rest, with gravity on z only, set the baseline; three samples pushed
        // 4 m/s² sideways then count as the bike being moved.
        repeat(16) { sample(0f) }
        repeat(3) { sample(4f) }
        rule.onNodeWithText("Votre vélo a été déplacé !").assertExists()
        // The alarm texts the stored emergency phone.
        assertEquals("+33600000001", sms.destinationAddress)
        // No secure lock screen here, so the stop button disarms at once.
        rule.onNodeWithText("Arrêter l'alarme (authentification)").performClick()
        rule.onNodeWithText("Alarme désactivée").assertExists()
        assertEquals(TheftState.Off, manager.state.value)
    }
}

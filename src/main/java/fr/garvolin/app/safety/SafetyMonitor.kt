/*
 * Feeds accelerometer samples and GPS speeds into a CrashDetector, whose callback starts a
 * cancellable countdown coroutine. If the countdown reaches zero, the code sends an SMS with the
 * rider name, the time and the last known position to the emergency number. Progress is published
 * as a StateFlow of CrashAlert: null when idle, a decreasing secondsLeft during the countdown,
 * then secondsLeft 0 with sent or error after the attempt. start must set the speech callback
 * before any announcement can be heard, and stop, dismiss and sendAlert each call detector.reset
 * so detection works again.
 */
package fr.garvolin.app.safety

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.telephony.SmsManager

import androidx.core.content.ContextCompat

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.location.Fix
import fr.garvolin.app.settings.SettingsRepository

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Détection de chute (GPS + accéléromètre) et délai d'annulation avant l'envoi du SMS :
 * `dismiss()` annule l'alerte, l'absence de réaction la déclenche après [COUNTDOWN_S] secondes.
 * Active dès que la détection de chute et un numéro d'urgence sont réglés dans les Réglages.
 */
class SafetyMonitor(
    private val context: Context,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
) : SensorEventListener {

    /**
     * null means that no alert is in progress.
     */
    private val _alert = MutableStateFlow<CrashAlert?>(null)
    val alert: StateFlow<CrashAlert?> = _alert.asStateFlow()

    /**
     * This is read from settings.current on each access, so a settings change is only checked at
     * the next start.
     */
    val isConfigured: Boolean
        get() = settings.current.let { it.crashDetection && it.emergencyPhone.isNotBlank() }

    private val sensors = context.getSystemService(SensorManager::class.java)
    private var lastFix: Fix? = null
    private var countdown: Job? = null
    /**
     * onCrash runs synchronously inside onAcceleration, so the countdown is launched from within
     * the sensor callback.
     */
    private val detector = CrashDetector(onCrash = { onCrashDetected() })
    /**
     * This stays a no-op until start sets it, so simulate() before start counts down without
     * speaking.
     */
    private var speak: (String) -> Unit = {}

    /** Démarre la surveillance (no-op si non configurée). */
    fun start(speak: (String) -> Unit) {
        // When the monitor is not configured, no listener is registered and any earlier speak
        // callback is kept.
        if (!isConfigured) return
        this.speak = speak
        // With no SensorManager or no accelerometer, start returns without error and no detection
        // takes place.
        sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            DebugLog.d(TAG, "Détection de chute active")
        }
    }

    fun stop() {
        // Cancelling during the countdown means stop prevents the SMS from being sent.
        sensors?.unregisterListener(this)
        countdown?.cancel()
        _alert.value = null
        detector.reset()
    }

    fun onFix(fix: Fix) {
        lastFix = fix
        // A null speed is passed on as is, and CrashDetector counts it as 0 m/s, which means
        // stopped.
        detector.onSpeed(fix.speedMps)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // The magnitude includes gravity, so a phone at rest reads about 9.81 m/s², which the
        // detector treats as 1 g.
        val mag = kotlin.math.sqrt((x * x + y * y + z * z).toDouble())
        // Wall-clock time is used, not event.timestamp, so the stillness and settle windows are
        // measured on this clock.
        detector.onAcceleration(mag, System.currentTimeMillis())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /** Lance le compte à rebours d'annulation (chute détectée). */
    private fun onCrashDetected() {
        DebugLog.w(TAG, "Chute possible détectée")
        // Cancelling first means a second detection, or simulate, restarts the count at 60 instead
        // of running two countdowns at once.
        countdown?.cancel()
        countdown = scope.launch {
            var left = COUNTDOWN_S
            while (left > 0) {
                _alert.value = CrashAlert(secondsLeft = left)
                // Starting at 60, this speaks at 60, 45, 30 and 15 seconds left.
                if (left == COUNTDOWN_S || left % 15 == 0) {
                    speak(
                        tr("Chute détectée. Touchez « Je vais bien » sur l'écran. Sinon, votre contact sera prévenu dans $left secondes.",
                            "Crash detected. Tap \u201cI'm OK\u201d on the screen. Otherwise, your contact will be alerted in $left seconds."),
                    )
                }
                // A cancel from dismiss or stop interrupts this delay, so sendAlert is never
                // reached.
                delay(1000)
                left--
            }
            sendAlert()
        }
    }

    /** Le cycliste a répondu « je vais bien » : on annule l'alerte. */
    fun dismiss() {
        countdown?.cancel()
        _alert.value = null
        detector.reset()
        DebugLog.d(TAG, "Alerte annulée par le cycliste")
    }

    /** Déclenche le compte à rebours comme lors d'une chute réelle (test). */
    fun simulate() = onCrashDetected()

    /** Envoie le SMS, annonce le résultat et réarme la détection. */
    private fun sendAlert() {
        val s = settings.current
        val fix = lastFix
        // Locale.US keeps a dot as the decimal separator in the map link. Without a fix, the
        // translated "unknown location" text is used instead.
        val position = fix?.let { "https://maps.google.com/?q=%.6f,%.6f".format(Locale.US, it.position.lat, it.position.lon) }
            ?: tr("position inconnue", "unknown location")
        val time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        val who = s.riderName.takeIf { it.isNotBlank() }
        val body = tr(
            "GarvoLin : chute possible${who?.let { " de $it" }.orEmpty()} à $time, ",
            "GarvoLin: possible crash${who?.let { " for $it" }.orEmpty()} at $time, ",
        ) + tr(
            "sans réponse depuis $COUNTDOWN_S s. Position : $position",
            "no response for $COUNTDOWN_S s. Location: $position",
        )
        // A missing permission and any exception thrown while sending both become the error text
        // shown in the CrashAlert.
        val error = when {
            ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ->
                tr("permission SMS refusée", "SMS permission denied")
            else -> runCatching {
                val sms = context.getSystemService(SmsManager::class.java)
                // divideMessage splits a long body into several SMS parts. The sent and delivery
                // intents are null, so success only means that no exception was thrown.
                sms.sendMultipartTextMessage(s.emergencyPhone, null, sms.divideMessage(body), null, null)
            }.exceptionOrNull()?.let { it.message ?: it.toString() }
        }
        if (error == null) {
            DebugLog.w(TAG, "Alerte envoyée au contact d'urgence")
            speak(tr("Votre contact d'urgence a été prévenu.", "Your emergency contact has been alerted."))
        } else {
            DebugLog.e(TAG, "Envoi de l'alerte impossible : $error")
        }
        // The alert stays non-null after the attempt until dismiss or stop clears it.
        _alert.value = CrashAlert(secondsLeft = 0, sent = error == null, error = error)
        // The detector stays disarmed after a confirmed crash until reset is called here.
        detector.reset()
    }

    private companion object {
        const val COUNTDOWN_S = 60
        const val TAG = "Safety"
    }
}

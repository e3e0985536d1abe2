/*
 * Runs the parked-bike alarm as a state machine published through state. arm starts
 * AntiTheftService, counts down the grace delay in a coroutine, then feeds accelerometer samples
 * to a MotionDetector. A detection calls trigger, which stops listening, starts the siren and
 * vibration, switches the notification to alert and may text the emergency contact. disarm tears
 * down whatever exists from any state and returns to Off, and arm does nothing unless the state is
 * Off.
 */
package fr.garvolin.app.antitheft

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.SmsManager

import androidx.core.content.ContextCompat

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.settings.SettingsRepository

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Alarme antivol : on la pose quand on gare le vélo ; si l'accéléromètre détecte des secousses
 * (vélo soulevé/déplacé), la sirène se déclenche et, si activé, un SMS de localisation part au contact.
 */
class AntiTheftManager(
    private val context: Context,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
    /** Position du vélo garé, pour le SMS. */
    private val parkedPosition: () -> LatLon?,
) : SensorEventListener {

    private val sensors = context.getSystemService(SensorManager::class.java)
    private val audio = context.getSystemService(AudioManager::class.java)

    /**
     * Only the countdown coroutine sets Arming and Armed, only trigger sets Ringing, and only
     * disarm returns to Off.
     */
    private val _state = MutableStateFlow<TheftState>(TheftState.Off)
    val state: StateFlow<TheftState> = _state.asStateFlow()

    /**
     * Stays null until the countdown ends, so samples during Arming are dropped; a fresh detector
     * per arm restarts its 16-sample calibration.
     */
    private var detector: MotionDetector? = null
    private var job: Job? = null
    private var player: MediaPlayer? = null
    private var savedAlarmVolume: Int? = null

    fun arm() {
        if (_state.value != TheftState.Off) return
        ContextCompat.startForegroundService(context, Intent(context, AntiTheftService::class.java))
        job = scope.launch {
            // A delay of 3 publishes Arming(3), Arming(2), Arming(1) a second apart, then Armed; 0
            // or less skips straight to Armed.
            var remaining = settings.current.antiTheftDelayS
            while (remaining > 0) {
                _state.value = TheftState.Arming(remaining)
                delay(1000)
                remaining--
            }
            // valueOf throws on an unknown name, so such a setting falls back to MEDIUM.
            val sens = runCatching {
                TheftSensitivity.valueOf(settings.current.antiTheftSensitivity)
            }.getOrDefault(TheftSensitivity.MEDIUM)
            detector = MotionDetector(sens)
            // Without an accelerometer the state still becomes Armed, but no sample ever arrives,
            // so it cannot ring.
            sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sensors.registerListener(this@AntiTheftManager, it, SensorManager.SENSOR_DELAY_UI)
            }
            _state.value = TheftState.Armed
            DebugLog.d(TAG, "Alarme antivol armée")
        }
    }

    fun disarm() {
        // Cancelled first, so a countdown still waiting in delay stops there instead of later
        // registering the listener and setting Armed.
        job?.cancel()
        sensors?.unregisterListener(this)
        stopSiren()
        detector = null
        // Set before stopService, so AntiTheftService.onDestroy sees Off and does not call disarm
        // again.
        _state.value = TheftState.Off
        context.stopService(Intent(context, AntiTheftService::class.java))
        DebugLog.d(TAG, "Alarme antivol désactivée")
    }

    // --- Capteur ----------------------------------------------------------------------------

    override fun onSensorChanged(event: SensorEvent) {
        val det = detector ?: return
        // Also drops samples that arrive after trigger but before unregistering takes effect, so
        // trigger runs once per arming.
        if (_state.value != TheftState.Armed) return
        if (det.onSample(event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble())) {
            trigger()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun trigger() {
        DebugLog.w(TAG, "Alarme antivol déclenchée")
        _state.value = TheftState.Ringing
        sensors?.unregisterListener(this)
        startSiren()
        AntiTheftService.notifyRinging(context)
        if (settings.current.antiTheftSms) sendSms()
    }

    // --- Sirène + SMS -----------------------------------------------------------------------

    private fun startSiren() {
        val prepared = runCatching {
            // Volume alarme au max pour être entendu, on mémorise le précédent.
            savedAlarmVolume = audio?.getStreamVolume(AudioManager.STREAM_ALARM)
            audio?.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0,
            )
            // Falls back to the default ringtone when no alarm sound is set.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            MediaPlayer().apply {
                // Kept before it is set up, so stopSiren also releases a player that failed to
                // prepare.
                player = this
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(context, uri)
                isLooping = true
                prepare()
                start()
            }
        }
        // A failed siren is only logged; vibration still starts.
        prepared.exceptionOrNull()?.let { DebugLog.e(TAG, "Sirène impossible", it) }

        // Vibration en boucle.
        val v = context.getSystemService(Vibrator::class.java)
        // Waits 0 ms, vibrates 800 ms, pauses 400 ms, and repeat index 0 loops this until
        // stopSiren cancels it.
        v?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0))
    }

    private fun stopSiren() {
        // Errors from stop or release are swallowed, and the reference is cleared either way.
        runCatching { player?.stop(); player?.release() }
        player = null
        // Restored only when startSiren saved it, so disarming an alarm that never rang leaves the
        // volume alone.
        savedAlarmVolume?.let { runCatching { audio?.setStreamVolume(AudioManager.STREAM_ALARM, it, 0) } }
        savedAlarmVolume = null
        context.getSystemService(Vibrator::class.java)?.cancel()
    }

    @Suppress("DEPRECATION")
    private fun sendSms() {
        val phone = settings.current.emergencyPhone
        // Returns silently with no number or without SEND_SMS permission.
        if (phone.isBlank()) return
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val pos = parkedPosition()
        // Locale.US keeps a dot as decimal separator, so lat 48.8566 becomes 48.856600; with no
        // parked position the link is empty.
        val link = pos?.let { "https://maps.google.com/?q=%.6f,%.6f".format(Locale.US, it.lat, it.lon) } ?: ""
        val text = tr(
            "GarvoLin : l'alarme antivol de mon vélo vient de se déclencher. $link",
            "GarvoLin: my bike's anti-theft alarm just went off. $link",
        )
        runCatching {
            val sms = context.getSystemService(SmsManager::class.java)!!
            // divideMessage splits long text into parts sent as one multipart message; null
            // intents request no sent or delivery report.
            val parts = sms.divideMessage(text)
            sms.sendMultipartTextMessage(phone, null, parts, null, null)
        }.onFailure { DebugLog.e(TAG, "SMS antivol impossible", it) }
    }

    private companion object { const val TAG = "AntiTheft" }
}

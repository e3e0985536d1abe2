package fr.garvolin.app.navigation

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import fr.garvolin.app.settings.SettingsRepository

/**
 * Vibrations de guidage : profils tactiles distincts (voir [HapticPatterns]).
 */
class Haptics(context: Context, private val settings: SettingsRepository) {

    @Suppress("DEPRECATION")
    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the vibrator is reached through VibratorManager; older versions use the
            // deprecated Vibrator service, hence the suppression.
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }

    /** Joue [cue] selon son profil ; sans effet si le guidage haptique est coupé dans les réglages. */
    fun play(cue: HapticCue, force: Boolean = false) {
        // force bypasses the vibration-guidance setting.
        if (!force && !settings.current.vibrationGuidance) return
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        v.vibrate(VibrationEffect.createWaveform(HapticPatterns.timings(cue), -1))
    }

    /** « Tester les vibrations » : enchaîne chaque profil sauf hors-itinéraire, séparé par une pause (même guidage coupé). */
    fun demo() {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        val all = HapticCue.entries
            .filter { it != HapticCue.OFF_ROUTE }
            .flatMap { HapticPatterns.timings(it).toList().drop(1) + 1200L }
        // Waveform timings alternate off/on starting with off, so the leading 0 starts at once;
        // the last 1200 ms gap is dropped; -1 means no repeat.
        v.vibrate(VibrationEffect.createWaveform((listOf(0L) + all.dropLast(1)).toLongArray(), -1))
    }
}

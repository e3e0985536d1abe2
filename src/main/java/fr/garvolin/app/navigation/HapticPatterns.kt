package fr.garvolin.app.navigation

import fr.garvolin.app.routing.Maneuver

/**
 * The raw timing arrays ([HapticCue] → milliseconds) that drive the device
 * vibrator. Kept separate from the cue *names* so navigation logic can reason
 * in cues without hard-coding timings. Pure data — no Android types — so it's
 * unit-testable.
 */
object HapticPatterns {

    // LEFT = two short pulses, RIGHT = three, U_TURN / OFF_ROUTE = one long
    // buzz, ARRIVE = short-long-short.
    fun timings(cue: HapticCue): LongArray = when (cue) {
        // Android-style waveform: entries alternate off and on durations in ms, the leading 0
        // starting the first pulse at once.
        HapticCue.LEFT      -> longArrayOf(0, SHORT, GAP, SHORT)
        HapticCue.RIGHT     -> longArrayOf(0, SHORT, GAP, SHORT, GAP, SHORT)
        HapticCue.U_TURN    -> longArrayOf(0, 900)
        HapticCue.OFF_ROUTE -> longArrayOf(0, 900)
        HapticCue.ARRIVE    -> longArrayOf(0, SHORT, GAP, 450, GAP, SHORT)
    }

    /** The haptic cue for a maneuver, or null when there's nothing to feel. */
    fun cueFor(m: Maneuver): HapticCue? = when (m) {
        // Slight and sharp turns share the plain turn cue; KEEP, ROUNDABOUT and the remaining
        // maneuvers get none.
        Maneuver.LEFT, Maneuver.SHARP_LEFT, Maneuver.SLIGHT_LEFT -> HapticCue.LEFT
        Maneuver.RIGHT, Maneuver.SHARP_RIGHT, Maneuver.SLIGHT_RIGHT -> HapticCue.RIGHT
        Maneuver.U_TURN -> HapticCue.U_TURN
        Maneuver.ARRIVE -> HapticCue.ARRIVE
        else -> null
    }

    private const val SHORT = 120L
    private const val GAP = 140L
}

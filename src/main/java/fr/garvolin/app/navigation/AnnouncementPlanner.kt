package fr.garvolin.app.navigation

import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.Instruction
import fr.garvolin.app.routing.Maneuver
import fr.garvolin.app.ui.FEET_PER_METER
import fr.garvolin.app.ui.METERS_PER_MILE
import kotlin.math.roundToInt

/**
 * Decides WHEN to speak a given instruction, matched to its distance from the
 * maneuver point (progress.distanceToNextMeters, which belongs to the *next*
 * instruction):
 *
 *   - EARLY  at ~[earlyDistanceMeters] out (phrased "Dans N mètres, tournez à
 *            gauche sur …")
 *   - NOW    at ~[nowDistanceMeters]
 *   - CONTINUE filler when ≥ [continueMinMeters] from the next maneuver
 *   - a climb warning before a notable incline
 *
 * Each event is spoken at most once (keyed by instruction index) until
 * [reset]. Pure logic, unit-testable.
 */
class AnnouncementPlanner(
    private val earlyDistanceMeters: Double = 200.0,
    private val nowDistanceMeters: Double = 40.0,
    private val climbWarningMeters: Double = 250.0,
    private val continueMinMeters: Double = 1000.0,
    /** Report distances in feet/miles instead of metres / km. */
    private val imperial: () -> Boolean = { false },
    /** When false, skip the proactive climb warnings. */
    private val slopeAlerts: () -> Boolean = { true }
) {
    // Keys pair an instruction's pointIndex with a stage; -1 marks arrival and -2 a CONTINUE with
    // no next instruction, so each fires once until reset.
    private val spoken = LinkedHashSet<Pair<Int, Stage>>()
    // A climb is identified by its start distance alone, so it is warned once even if progress
    // keeps reporting it.
    private val warnedClimbs = LinkedHashSet<Double>() // keyed by climb.startAlong

    private enum class Stage { CONTINUE, EARLY, NOW }

    fun reset() {
        spoken.clear()
        warnedClimbs.clear()
    }

    /** Returns the text to speak now, or null if nothing is due. */
    fun nextAnnouncement(progress: NavigationProgress): String? {
        // Returning here means no maneuver, climb warning or filler is spoken once arrived.
        if (progress.arrived) {
            val key = -1 to Stage.NOW
            return if (spoken.add(key))
                tr("Vous êtes arrivé à destination.", "You have arrived at your destination.")
            else null
        }
        val instr = progress.nextInstruction
        val dist = progress.distanceToNextMeters
        val climb = progress.nextClimb

        // 1) NOW — high priority, the maneuver point is here. Chains a closely
        //    following instruction into one sentence via "puis".
        if (instr != null && dist <= nowDistanceMeters && spoken.add(instr.pointIndex to Stage.NOW)) {
            // Marking EARLY and CONTINUE means a later call for the same instruction cannot fall
            // back to anticipation or filler after the maneuver was announced.
            spoken.add(instr.pointIndex to Stage.EARLY) // suppress anticipation now
            spoken.add(instr.pointIndex to Stage.CONTINUE)
            val main = phrase(instr)
            val then = progress.thenInstruction
            // Only chain when the following maneuver comes within 60 m.
            val thenPart = if (then != null && then.pointIndex != instr.pointIndex &&
                instr.distanceMeters < 60.0) {
                // Gives e.g. "Tournez à gauche, puis tournez à droite" once the second phrase is
                // lowercased.
                tr(", puis ", ", then ") + lowercaseFirst(phrase(then))
            } else ""
            return main + thenPart
        }

        // 2) Climb warning — each climb is announced once.
        if (climb != null && slopeAlerts() && progress.distanceToClimbMeters <= climbWarningMeters &&
            warnedClimbs.add(climb.startAlong)) {
            val d = progress.distanceToClimbMeters
            // Under 50 m the climb is about to start, so the distance is left out.
            val atPart = if (d >= 50) tr(" dans ", " in ") + spokenDistance(d, imperial()) else ""
            return tr("Attention, ", "Caution, ") +
                ClimbDetector.describe(climb, imperial()) + atPart
        }

        // 3) EARLY — anticipation between earlyDistanceMeters and
        //    nowDistanceMeters, phrased "Dans N …, tournez …".
        if (instr != null && dist <= earlyDistanceMeters && dist >= nowDistanceMeters &&
            spoken.add(instr.pointIndex to Stage.EARLY)) {
            // Blocks a later CONTINUE filler for this instruction once anticipation has been
            // spoken.
            spoken.add(instr.pointIndex to Stage.CONTINUE)
            return tr("Dans ", "In ") + spokenDistance(dist, imperial()) +
                ", " + lowercaseFirst(phrase(instr))
        }

        // 4) CONTINUE — reassurance on a long straight stretch, only from
        //    continueMinMeters out.
        val key = (instr?.pointIndex ?: -2) to Stage.CONTINUE
        // With continueMinMeters at 1000, a 5 km straight gets one filler per instruction, not one
        // per call.
        if (dist >= continueMinMeters && spoken.add(key)) {
            return tr("Continuez sur ", "Continue for ") + spokenDistance(dist, imperial())
        }
        return null
    }

    companion object {
        /**
         * Lowercase the first letter for use mid-sentence after "Dans N …, " or
         * ", puis " — the phrase is capitalized on its own, so we drop it to
         * lowercase when chaining it. Language-agnostic.
         */
        private fun lowercaseFirst(s: String): String =
            if (s.isEmpty()) s else s[0].lowercaseChar() + s.substring(1)

        /**
         * En français, on évite les ambiguïtés :
         *  - "tournez à gauche" au lieu de "à gauche" (verbe d'action)
         *  - "prenez la X sortie" pour les ronds-points
         */
        fun phrase(i: Instruction): String {
            val onto   = if (i.streetName.isBlank()) ""
                         else tr(" sur ", " onto ") + i.streetName
            return when (i.maneuver) {
                Maneuver.LEFT         -> tr("Tournez à gauche", "Turn left") + onto
                Maneuver.RIGHT        -> tr("Tournez à droite", "Turn right") + onto
                Maneuver.SLIGHT_LEFT  -> tr("Légèrement à gauche", "Bear left") + onto
                Maneuver.SLIGHT_RIGHT -> tr("Légèrement à droite", "Bear right") + onto
                Maneuver.SHARP_LEFT   -> tr("Tournez franchement à gauche", "Turn sharp left") + onto
                Maneuver.SHARP_RIGHT  -> tr("Tournez franchement à droite", "Turn sharp right") + onto
                Maneuver.U_TURN       -> tr("Faites demi-tour", "Make a U-turn")
                Maneuver.KEEP_LEFT    -> tr("Restez à gauche", "Keep left") + onto
                Maneuver.KEEP_RIGHT   -> tr("Restez à droite", "Keep right") + onto
                // A null exit falls back to the generic roundabout phrase.
                Maneuver.ROUNDABOUT   -> i.roundaboutExit?.let {
                    tr("Au rond-point, prenez la ${ordinal(it)} sortie",
                       "At the roundabout, take the ${ordinal(it)} exit") +
                        onto
                } ?: (tr("Prenez le rond-point", "Take the roundabout") + onto)
                Maneuver.ARRIVE       -> tr("Vous arrivez à destination", "You are arriving at your destination")
                Maneuver.VIA_REACHED  -> tr("Étape atteinte", "Waypoint reached")
                Maneuver.CONTINUE     -> tr("Continuez tout droit", "Continue straight on") + onto
            }
        }

        /**
         * From 6 on the number is spoken as digits plus suffix, e.g. "6e" / "6th".
         */
        fun ordinal(n: Int): String = when (n) {
            1 -> tr("première", "first")
            2 -> tr("deuxième", "second")
            3 -> tr("troisième", "third")
            4 -> tr("quatrième", "fourth")
            5 -> tr("cinquième", "fifth")
            else -> tr("${n}e", "${n}th")
        }

        /**
         * Speak-friendly distance. [imperial] = feet below 0.1 mile, tenths of a
         * mile below one mile, then half miles; otherwise metres / kilometres.
         */
        fun spokenDistance(m: Double, imperial: Boolean = false): String {
            if (imperial) return spokenImperial(m)
            if (m < 1000) {
                // Meters — round to nearest 10 below 100, 50 above
                val r = roundDistance(m)
                return "$r ${tr("mètres", "metres")}"
            } else {
                // Kilometers — round to nearest 0.5. French: "kilomètre(s)";
                // English metric: "kilometre(s)".
                val halves = (m / 500).roundToInt()
                val km = if (halves % 2 == 0) "${halves / 2}" else "${halves / 2}${tr(",", ".")}5"
                // French stays singular below 2 km (halves < 4); English is singular only at
                // exactly 1 km.
                val unit = tr(
                    if (halves < 4) "kilomètre" else "kilomètres",
                    if (halves == 2) "kilometre" else "kilometres"
                )
                return "$km $unit"
            }
        }

        /** Distance spoken in miles / feet — never mixing metric words in. */
        private fun spokenImperial(m: Double): String {
            val miles = m / METERS_PER_MILE
            if (miles < 0.1) {
                // Below ~500 ft, give it in feet, rounded to the nearest 50.
                val ft = (m * FEET_PER_METER).let { (it / 50).roundToInt() * 50 }.coerceAtLeast(50)
                return "$ft ${tr("pieds", "feet")}"
            }
            if (miles < 1.0) {
                // Sub-mile: tenths of a mile, capped at 0.9.
                val tenths = (miles * 10).roundToInt().coerceAtMost(9)
                return "0${tr(",", ".")}$tenths ${tr("mile", "miles")}"
            }
            // Example: 1.3 miles → 2.6 → 3 halves → "1.5 miles"; 1.2 miles gives "1 mile".
            val halves = (miles * 2).roundToInt()
            val text = if (halves % 2 == 0) "${halves / 2}" else "${halves / 2}${tr(",", ".")}5"
            val unit = tr(
                if (halves < 4) "mile" else "miles",
                if (halves == 2) "mile" else "miles"
            )
            return "$text $unit"
        }

        /**
         * The floor of 10 applies to both branches, so 3 m is spoken as "10 mètres", never zero.
         */
        fun roundDistance(m: Double): Int = when {
            m < 100  -> (m / 10).roundToInt() * 10
            else     -> (m / 50).roundToInt() * 50
        }.coerceAtLeast(10)
    }
}

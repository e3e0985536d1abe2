package fr.garvolin.app.navigation

/** A haptic pattern, named so UI / service logic stays separate from the raw
 *  timing arrays the platform needs (see [HapticPatterns]). */
enum class HapticCue { LEFT, RIGHT, U_TURN, OFF_ROUTE, ARRIVE }

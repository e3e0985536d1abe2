package fr.garvolin.app.ui.map

/**
 * By default, a 30 km loop with no preferred direction.
 */
data class LoopSettings(
  /** Target distance, in kilometres. */
  val lengthKm: Int = 30,
  /** Preferred direction, in degrees, or null for none. */
  val directionDeg: Int? = null,
)

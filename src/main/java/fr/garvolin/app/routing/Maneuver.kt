package fr.garvolin.app.routing

/** La manœuvre à exécuter à une cassure du tracé. */
enum class Maneuver {
    CONTINUE,
    SLIGHT_LEFT, LEFT, SHARP_LEFT,
    SLIGHT_RIGHT, RIGHT, SHARP_RIGHT,
    KEEP_LEFT, KEEP_RIGHT,
    U_TURN,
    ROUNDABOUT,
    ARRIVE,
    /** Arrivée à un point de passage. */
    VIA_REACHED,
    ;

    /**
     * Any sign not listed, including 0, becomes CONTINUE. The signs -8, 8 and -98 all map to
     * U_TURN.
     */
    companion object {
        /** Codes de signe de GraphHopper. */
        fun fromGraphHopperSign(sign: Int): Maneuver = when (sign) {
            -3 -> SHARP_LEFT
            -2 -> LEFT
            -1 -> SLIGHT_LEFT
            1 -> SLIGHT_RIGHT
            2 -> RIGHT
            3 -> SHARP_RIGHT
            4 -> ARRIVE
            5 -> VIA_REACHED
            6 -> ROUNDABOUT
            -7 -> KEEP_LEFT
            7 -> KEEP_RIGHT
            -8, 8, -98 -> U_TURN
            else -> CONTINUE
        }
    }
}

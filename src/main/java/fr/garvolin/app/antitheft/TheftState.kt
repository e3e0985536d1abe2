package fr.garvolin.app.antitheft

/** État de l'alarme antivol. */
sealed interface TheftState {
    data object Off : TheftState
    /** Délai de grâce après activation. */
    data class Arming(val secondsLeft: Int) : TheftState
    data object Armed : TheftState
    data object Ringing : TheftState
}

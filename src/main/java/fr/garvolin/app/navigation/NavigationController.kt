package fr.garvolin.app.navigation

/** Un trajet guidé ou un suivi est en cours. */
val NavState.isRiding: Boolean get() = this is NavState.Active || this is NavState.FreeRide

package fr.garvolin.app.ui.map

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.location.Fix

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Reçoit les positions du capteur : affiche le point et instruit une action
 *  rapide mise en attente si besoin. */
internal class LocationFixCollector(
    private val viewModel: MapViewModel,
) : FlowCollector<Fix> {
    override suspend fun emit(value: Fix) {
        // The flag is set before logging, so only the first fix is logged.
        if (!viewModel.firstFixLogged) {
            viewModel.firstFixLogged = true
            DebugLog.d(TAG, "Première position GPS, précision ${value.accuracyMeters.toInt()} m")
        }
        viewModel._ui.update { it.copy(fix = value) }
        // Runs after the position update so the queued action sees this fix; it is retried on
        // every fix while pendingQuick is non-null.
        viewModel.pendingQuick?.let { viewModel.quickAction(it) } // action rapide en attente
    }
}

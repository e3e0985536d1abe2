package fr.garvolin.app.ui.map

import fr.garvolin.app.navigation.NavState
import fr.garvolin.app.routing.RiderProfile
import kotlinx.coroutines.flow.FlowCollector

// Recomputes the routes when the rider profile changes, if a destination is set and no navigation is running.
internal class RouteRecomputeCollector(private val viewModel: MapViewModel) : FlowCollector<Pair<RiderProfile, Boolean>> {
    override suspend fun emit(value: Pair<RiderProfile, Boolean>) {
        // The emitted pair is unused: any emission recomputes, but only with a destination set and
        // navigation Idle.
        if (viewModel._ui.value.destination != null && viewModel.navState.value is NavState.Idle) {
            viewModel.computeRoutes()
        }
    }
}

/*
 * Emits one pair per settings value, even when rider and flag have not changed.
 */
package fr.garvolin.app.ui.map

import fr.garvolin.app.routing.RiderProfile
import fr.garvolin.app.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

// Maps the settings to the (rider profile, useMeasuredPace) pair.
internal class RiderProfileMapCollector(
    private val downstream: FlowCollector<Pair<RiderProfile, Boolean>>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Nothing here filters duplicates; equal pairs reach downstream again.
        downstream.emit(value.rider to value.useMeasuredPace)
    }
}

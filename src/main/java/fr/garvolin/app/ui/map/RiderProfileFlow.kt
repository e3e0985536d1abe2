/*
 * A cold flow that maps each settings value to a (rider profile, measured-pace flag) pair by
 * wrapping each collector it receives.
 */
package fr.garvolin.app.ui.map

import fr.garvolin.app.routing.RiderProfile
import fr.garvolin.app.settings.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RiderProfileFlow(private val source: Flow<AppSettings>) : Flow<Pair<RiderProfile, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<RiderProfile, Boolean>>) {
        source.collect(RiderProfileMapCollector(collector))
    }
}

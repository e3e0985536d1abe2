package fr.garvolin.app.ui.map

import fr.garvolin.app.poi.PoiCategory
import fr.garvolin.app.settings.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flux des seules catégories POI : [collect] se branche sur la source des réglages. */
class PoiCategoriesFlow(
    private val upstream: Flow<AppSettings>,
) : Flow<Set<PoiCategory>> {
    override suspend fun collect(collector: FlowCollector<Set<PoiCategory>>) {
        // Each collect starts its own upstream collection; every settings value forwards its
        // categories, unchanged ones included.
        upstream.collect(PoiCategoriesCollector(collector))
    }
}

/*
 * Reduces each emitted settings value to its POI category set and hands that set to the wrapped
 * collector.
 */
package fr.garvolin.app.ui.map

import fr.garvolin.app.poi.PoiCategory
import fr.garvolin.app.settings.AppSettings

import kotlinx.coroutines.flow.FlowCollector

class PoiCategoriesCollector(
    private val collector: FlowCollector<Set<PoiCategory>>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // No change check here, so an unchanged set is emitted again.
        collector.emit(value.poiCategories)
    }
}

package fr.garvolin.app.ui.map

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// The search box text of each UI state.
internal class QueryFlow(private val source: Flow<MapUiState>) : Flow<String> {
    /**
     * Each collect collects the source again; equal queries are not filtered here.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(QueryMapCollector(collector))
    }
}

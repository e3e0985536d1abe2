/*
 * Turns each UI state into its query text and passes it downstream.
 */
package fr.garvolin.app.ui.map

import kotlinx.coroutines.flow.FlowCollector

internal class QueryMapCollector(private val downstream: FlowCollector<String>) : FlowCollector<MapUiState> {
    override suspend fun emit(value: MapUiState) {
        downstream.emit(value.query)
    }
}

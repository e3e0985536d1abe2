/*
 * Geocodes each query it is given and writes suggestions, a busy flag and an error message into
 * the view model's UI state. Short queries and the selected destination's own name only clear the
 * results.
 */
package fr.garvolin.app.ui.map

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Searches the typed query with the geocoder and publishes the results.
internal class SearchQueryCollector(private val viewModel: MapViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val q = value
                // A query that matches the chosen destination's name, for example the text shown
                // after picking a suggestion, does not start a new search. The same applies to
                // queries shorter than three characters.
                if (q.length < 3 || viewModel._ui.value.destination?.name == q) {
                    viewModel._ui.update { it.copy(suggestions = emptyList(), searchError = null) }
                    return
                }
                // Set before the call so the UI shows progress; both result paths reset it.
                viewModel._ui.update { it.copy(searching = true) }
                try {
                    // Biased towards the current fix position, if any.
                    val results = viewModel.container.geocoder.search(q, viewModel._ui.value.fix?.position)
                    DebugLog.d(TAG, "Recherche \"$q\" : ${results.size} résultat(s)")
                    viewModel._ui.update {
                        it.copy(
                            suggestions = results,
                            searching = false,
                            searchError = if (results.isEmpty()) tr("Aucun résultat pour « $q »", "No results for “$q”") else null
                        )
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that coroutine cancellation stops collection instead of being
                    // shown as a search error.
                    throw e
                } catch (e: Exception) {
                    // Geocoder failure: report it instead of leaving the search spinning.
                    DebugLog.e(TAG, "Recherche échouée", e)
                    // Falls back to a localized message when the exception has none.
                    viewModel._ui.update {
                        it.copy(
                            suggestions = emptyList(),
                            searching = false,
                            searchError = e.message ?: tr("Recherche impossible", "Search unavailable")
                        )
                    }
                }
    }
}

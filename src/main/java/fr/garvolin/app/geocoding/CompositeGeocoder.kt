/*
 * Merges suggestions from two geocoders queried concurrently: first the primary's high-relevance
 * results, then the secondary's, then the primary's remaining ones, dropping near-duplicates and
 * capping the list at eight. One failing provider is tolerated, and only when both fail is the
 * primary's exception rethrown.
 */
package fr.garvolin.app.geocoding

import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.LatLon
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Interroge les deux fournisseurs en parallèle.
 */
class CompositeGeocoder(
    private val primary: Geocoder,
    private val secondary: Geocoder,
) : Geocoder {

    override suspend fun search(query: String, near: LatLon?): List<Place> = coroutineScope {
        // runCatching turns each provider's exception into a Result, so one failing search does
        // not cancel its sibling in this scope.
        val firstDeferred = async { runCatching { primary.search(query, near) } }
        val secondDeferred = async { runCatching { secondary.search(query, near) } }
        val first = firstDeferred.await()
        val second = secondDeferred.await()
        if (first.isFailure && second.isFailure) throw first.exceptionOrNull()!!

        val (strongAddresses, weakAddresses) = (first.getOrDefault(emptyList()))
            .partition { (it.relevance ?: 0.0) >= STRONG_MATCH }
        val merged = buildList<Place> {
            // Ignore un lieu déjà présent : à moins de 40 m, ou même nom et même début de détail.
            fun addUniquePlace(p: Place) {
                // Each candidate is checked against every place already added, so earlier groups
                // win; for example, a secondary place within 40.0 of a strong primary one is
                // discarded.
                val duplicate = any {
                    GeoMath.distance(it.position, p.position) < 40.0 ||
                        (it.name == p.name && it.detail.substringBefore(',') == p.detail.substringBefore(','))
                }
                if (!duplicate) add(p)
            }
            strongAddresses.forEach(::addUniquePlace)
            second.getOrDefault(emptyList()).forEach(::addUniquePlace)
            weakAddresses.forEach(::addUniquePlace)
        }
        // The cap applies after ordering and deduplication, so weak primary places are cut first.
        return@coroutineScope merged.take(8)
    }
}

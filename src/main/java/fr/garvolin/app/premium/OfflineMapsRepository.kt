/*
 * Mirrors MapLibre's offline regions as a list of OfflineArea values published through a
 * StateFlow. load() lists the regions already on the device and download() creates a new one; both
 * record the region in the id map, add a placeholder area with zero progress and attach an
 * observer. Observer status callbacks rewrite that area's progress, completion and size, and its
 * errors are stored on the area instead of being thrown. delete() stops the transfer and drops the
 * area only after MapLibre confirms the deletion.
 */
package fr.garvolin.app.premium

import android.content.Context
import fr.garvolin.app.i18n.tr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * Télécharge des zones de carte pour la navigation hors ligne, avec MapLibre.
 * Réservé premium.
 */
class OfflineMapsRepository(
    context: Context,
    private val styleUrl: String,
    private val premium: PremiumRepository,
) {
    private val manager = OfflineManager.getInstance(context.applicationContext)
    /**
     * Maps a region id to its OfflineRegion so delete() can find the region from an area id.
     * Entries are added in load() and onCreate, and removed only in onDelete.
     */
    private val regions = mutableMapOf<Long, OfflineRegion>()

    private val _areas = MutableStateFlow<List<OfflineArea>>(emptyList())

    /** Zones téléchargées ou en cours, observable. */
    val areas: StateFlow<List<OfflineArea>> = _areas.asStateFlow()

    /** Récupère les régions déjà présentes sur le téléphone. */
    fun load() {
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<out OfflineRegion>?) {
                offlineRegions.orEmpty().forEach { region ->
                    regions[region.id] = region
                    // The metadata bytes are read back as the name, matching download(), which
                    // stores name.encodeToByteArray(). Progress and size stay at zero until the
                    // status query below answers.
                    upsert(OfflineArea(region.id, region.metadata.decodeToString(), 0f, false, 0))
                    observe(region)
                    // This one-off status query fills in progress and size for a region that was
                    // already on the device, since load() never makes it active.
                    region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                        override fun onStatus(status: OfflineRegionStatus?) {
                            status?.let { update(region.id, it) }
                        }
                        override fun onError(error: String) {}
                    })
                }
            }
            override fun onError(error: String) {}
        })
    }

    /**
     * Returns false without contacting MapLibre when OFFLINE_MAPS is locked. True only means the
     * request was sent, because a creation error is ignored. maxZoom has a default but comes
     * before pixelRatio, so callers must pass pixelRatio by name or give both.
     */
    fun download(name: String, bounds: LatLngBounds, maxZoom: Double = 16.0, pixelRatio: Float): Boolean {
        if (!premium.has(PremiumFeature.OFFLINE_MAPS)) return false
        // The minimum zoom 6.0 matches OfflineAreaPlanner's first counted zoom, so its tileCount
        // estimates this same pyramid.
        val definition = OfflineTilePyramidRegionDefinition(styleUrl, bounds, 6.0, maxZoom, pixelRatio)
        manager.createOfflineRegion(definition, name.encodeToByteArray(), object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                regions[offlineRegion.id] = offlineRegion
                upsert(OfflineArea(offlineRegion.id, name, 0f, false, 0))
                observe(offlineRegion)
                // The region is made active only after it is in the map, in the list and observed,
                // so the first status update finds an area to rewrite.
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
            }
            override fun onError(error: String) {}
        })
        return true
    }

    fun delete(id: Long) {
        val region = regions[id] ?: return
        // Stops any running transfer before asking MapLibre to delete the region.
        region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            // The area leaves the list only once deletion succeeds; on failure it stays deletable.
            override fun onDelete() {
                regions.remove(id)
                _areas.update { list -> list.filterNot { it.id == id } }
            }
            override fun onError(error: String) {
                _areas.update { list -> list.map { if (it.id == id) it.copy(error = error) else it } }
            }
        })
    }

    private fun observe(region: OfflineRegion) {
        region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                update(region.id, status)
                // Téléchargement terminé : on désactive la région.
                if (status.isComplete) region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            }
            override fun onError(error: OfflineRegionError) {
                _areas.update { list -> list.map { if (it.id == region.id) it.copy(error = error.message) else it } }
            }
            // MapLibre stops at its tile limit: the region is made inactive and a message in the
            // user's language, with the limit, is stored on the area.
            override fun mapboxTileCountLimitExceeded(limit: Long) {
                region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                _areas.update { list ->
                    list.map {
                        if (it.id == region.id) it.copy(error = tr("Zone trop grande (limite $limit tuiles)", "Area too large (limit $limit tiles)")) else it
                    }
                }
            }
        })
    }

    private fun update(id: Long, status: OfflineRegionStatus) {
        // For example, 250 of 1000 resources completed gives 0.25. With zero required, 0f is used
        // instead of 0/0, which would give NaN.
        val progress = if (status.requiredResourceCount > 0)
            status.completedResourceCount.toFloat() / status.requiredResourceCount else 0f
        _areas.update { list ->
            list.map {
                if (it.id == id) it.copy(progress = progress, complete = status.isComplete, sizeBytes = status.completedResourceSize) else it
            }
        }
    }

    /**
     * Drops any area with the same id, then appends the new one at the end. A repeat load()
     * therefore does not duplicate an area, but it does move it to the end with zero progress.
     */
    private fun upsert(area: OfflineArea) { _areas.update { list -> list.filterNot { it.id == area.id } + area } }
}

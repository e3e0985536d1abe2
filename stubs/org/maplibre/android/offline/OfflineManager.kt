// Stand-in for MapLibre Android's offline classes (org.maplibre.android.offline). The real offline
// manager downloads tiles into the native engine's database (MapLibre's renderer, built for Android,
// which cannot run under Robolectric). This one keeps each region, with its definition and metadata,
// in memory for the application's lifetime. Activating a region's download counts the tiles of its
// bounds over its zoom range and reports progress to the observer one zoom level at a time on the main
// thread, then completion; no tile is fetched, and each is counted at a nominal TILE_BYTES. A region
// over TILE_COUNT_LIMIT tiles is refused through mapboxTileCountLimitExceeded.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * Keeps regions in an in-memory map with ids counted up from 1, and answers every list, create,
 * status and delete request by posting to the main looper, so results arrive only after the
 * calling code returns; no error callback is ever called, whereas MapLibre reports database and
 * download failures through them.
 */
class OfflineManager private constructor(private val context: Context) {
    private val regions = LinkedHashMap<Long, OfflineRegion>()
    private var nextId = 1L
    internal val main = Handler(Looper.getMainLooper())

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        main.post { callback.onList(regions.values.toTypedArray()) }
    }

    fun createOfflineRegion(definition: OfflineTilePyramidRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        val region = OfflineRegion(nextId++, definition, metadata, this)
        regions[region.id] = region
        main.post { callback.onCreate(region) }
    }

    internal fun remove(region: OfflineRegion) { regions.remove(region.id) }

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<out OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    companion object {
        const val TILE_COUNT_LIMIT = 6000L
        const val TILE_BYTES = 25L * 1024
        private var instance: OfflineManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: OfflineManager(context.applicationContext ?: context).also { instance = it }
    }
}

class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
) {
    /** Tiles per zoom level, from minZoom to maxZoom (x from west to east, y from north to south). */
    internal fun tileCounts(): List<Long> = (ceil(minZoom).toInt()..floor(maxZoom).toInt()).map { z ->
        val n = 1 shl z
        fun x(lon: Double) = floor((lon + 180.0) / 360.0 * n).toLong().coerceIn(0L, n - 1L)
        fun y(lat: Double): Long {
            val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
            return floor((1.0 - ln(tan(r) + 1.0 / cos(r)) / Math.PI) / 2.0 * n).toLong().coerceIn(0L, n - 1L)
        }
        (x(bounds.longitudeEast) - x(bounds.longitudeWest) + 1) * (y(bounds.latitudeSouth) - y(bounds.latitudeNorth) + 1)
    }
}

class OfflineRegion internal constructor(
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
    private val manager: OfflineManager,
) {
    private var observer: OfflineRegionObserver? = null
    private var state = STATE_INACTIVE
    private var deleted = false
    private val levels = definition.tileCounts()
    private var levelsDone = 0
    private var completed = 0L

    fun setObserver(observer: OfflineRegionObserver?) { this.observer = observer }

    fun setDownloadState(state: Int) {
        this.state = state
        if (state != STATE_ACTIVE || deleted) return
        val limit = OfflineManager.TILE_COUNT_LIMIT
        if (levels.sum() > limit) {
            this.state = STATE_INACTIVE
            manager.main.post { observer?.mapboxTileCountLimitExceeded(limit) }
            return
        }
        // One step per remaining zoom level; a step finds the download paused or deleted and stops.
        repeat(levels.size - levelsDone + 1) {
            manager.main.post {
                if (this.state != STATE_ACTIVE || deleted) return@post
                if (levelsDone < levels.size) completed += levels[levelsDone++]
                observer?.onStatusChanged(status())
            }
        }
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        manager.main.post { callback.onStatus(status()) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        deleted = true
        manager.remove(this)
        manager.main.post { callback.onDelete() }
    }

    private fun status() = OfflineRegionStatus(completed, completed * OfflineManager.TILE_BYTES, levels.sum())

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}

class OfflineRegionStatus(val completedResourceCount: Long, val completedResourceSize: Long, val requiredResourceCount: Long) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError(val reason: String, val message: String)

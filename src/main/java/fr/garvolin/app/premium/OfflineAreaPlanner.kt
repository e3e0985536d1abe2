package fr.garvolin.app.premium

import fr.garvolin.app.routing.LatLon
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * Calcul sans Android de la boîte autour d'un centre et du nombre de tuiles à
 * télécharger.
 */
object OfflineAreaPlanner {
    const val TILE_LIMIT = 6000
    /** Premier zoom compté, jusqu'à maxZoom. */
    private const val MIN_ZOOM = 6

    fun boxAround(center: LatLon, radiusKm: Double): Box {
        // One degree of latitude is about 111.32 km, so a 10 km radius gives dLat ≈ 0.09°;
        // longitude degrees shrink with cos(latitude).
        val dLat = radiusKm / 111.32
        val dLon = radiusKm / (111.32 * cos(Math.toRadians(center.lat)))
        return Box(center.lat - dLat, center.lon - dLon, center.lat + dLat, center.lon + dLon)
    }

    fun tileCount(box: Box, maxZoom: Int): Long {
        var total = 0L
        for (z in MIN_ZOOM..maxZoom) {
            // Tile y grows southward, so the north-west corner gives the smallest x and y and the
            // south-east corner the largest.
            val (xMin, yMin) = tile(box.north, box.west, z)
            val (xMax, yMax) = tile(box.south, box.east, z)
            // Widened to Long before multiplying so high zooms cannot overflow Int.
            total += ((xMax - xMin + 1).toLong()) * (yMax - yMin + 1)
        }
        return total
    }

    /** Environ 25 Ko par tuile, au moins 1 Mo. */
    fun estimatedMegabytes(tiles: Long): Int = (tiles * 25 / 1024).toInt().coerceAtLeast(1)

    private fun tile(lat: Double, lon: Double, z: Int): Pair<Int, Int> {
        // 2^z tiles per axis, e.g. 64 at zoom 6.
        val n = 1 shl z
        val x = floor((lon + 180.0) / 360.0 * n).toInt()
        val latRad = Math.toRadians(lat)
        val y = floor((1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / Math.PI) / 2.0 * n).toInt()
        return x to y
    }
}

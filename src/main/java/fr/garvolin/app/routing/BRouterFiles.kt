package fr.garvolin.app.routing

import java.io.File
import java.io.IOException
import kotlin.math.floor

interface BRouterFiles {
    @get:Throws(IOException::class)
    val profilesDir: File
    val segmentsDir: File

    /** Nom de segment BRouter (ex. "E5_N45") contenant le point. */
    companion object {
        fun segmentName(p: LatLon): String {
            // floor rounds toward negative infinity, so lon -3.2 maps to tile -5 and the name W5,
            // not E0. Lon 2.35, lat 48.85 gives "E0_N45".
            val lonTile = (floor(p.lon / 5.0) * 5.0).toInt()
            val latTile = (floor(p.lat / 5.0) * 5.0).toInt()
            val lonPart = if (lonTile >= 0) "E$lonTile" else "W${-lonTile}"
            val latPart = if (latTile >= 0) "N$latTile" else "S${-latTile}"
            return "${lonPart}_$latPart"
        }
    }

    /** Vrai si le segment .rd5 nommé [name] est présent. */
    fun hasSegment(name: String): Boolean =
        File(segmentsDir, "$name.rd5").isFile
}

package fr.garvolin.app.routing

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Outils géographiques minimalistes (formule de haversine). Les distances
 * sont en mètres.
 */
object GeoMath {

    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Distance entre deux points, en mètres. */
    fun distance(a: LatLon, b: LatLon): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) *
            sin(dLon / 2) * sin(dLon / 2)
        // c is the central angle in radians; multiplied by the mean Earth radius it gives metres.
        // Example: 1° of latitude comes to about 111 195 m.
        val c = 2 * atan2(sqrt(h), sqrt(1 - h))
        return EARTH_RADIUS_M * c
    }

    /** Cap (azimut) de `a` vers `b`, en degrés 0–360. */
    fun bearing(a: LatLon, b: LatLon): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns -180..180; adding 360 and taking the modulo maps this to [0, 360).
        // Example: -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /**
     * Dénivelé positif / négatif cumulé sur une séquence d'altitudes, avec un
     * seuil de bruit (3 m) — les petites ondulations GPS ne comptent pas.
     */
    fun climbTotals(elevations: List<Double>?): Pair<Double, Double> {
        if (elevations.isNullOrEmpty()) return 0.0 to 0.0
        var up = 0.0
        var down = 0.0
        var ref = elevations.first()
        val noise = 3.0
        for (e in elevations) {
            // ref only moves once the change reaches the threshold, so a slow drift still adds up.
            // Example: 100, 102, 104 counts 4 m up, because ref stays at 100 until 104.
            if (e - ref >= noise) { up += e - ref; ref = e }
            else if (ref - e >= noise) { down += ref - e; ref = e }
        }
        return up to down
    }

    /** Distance cumulée le long d'une liste de points (mètres), même longueur. */
    fun cumulativeDistances(points: List<LatLon>): DoubleArray {
        // out[0] stays 0. An empty list gives an empty array and a single point gives [0.0].
        val out = DoubleArray(points.size)
        for (i in 1 until points.size) {
            out[i] = out[i - 1] + distance(points[i - 1], points[i])
        }
        return out
    }

    /**
     * Projette `p` sur le segment `a`–`b` (en coordonnées locales ~planes,
     * corrigées de la longitude). Renvoie la fraction `t` sur le segment
     * (0..1) et la distance en mètres entre `p` et sa projection.
     */
    fun projectOnSegment(p: LatLon, a: LatLon, b: LatLon): Pair<Double, Double> {
        // k scales longitude degrees to the size of latitude degrees at a's latitude. At 60° k is
        // 0.5.
        val k = cos(Math.toRadians(a.lat))
        val ax = a.lon * k; val ay = a.lat
        val bx = b.lon * k; val by = b.lat
        val px = p.lon * k; val py = p.lat
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment gives t = 0, so the projection is a itself.
        val t = if (len2 == 0.0) 0.0
        else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val proj = LatLon(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
        return t to distance(p, proj)
    }
}

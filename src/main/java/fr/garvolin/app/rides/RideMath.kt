/*
 * Computes summary statistics for a list of RidePoint and writes a Ride as GPX 1.1 text. stats
 * walks consecutive pairs of points, skipping segments with a non-positive time gap or an
 * implausible position-derived speed, and sums distance, moving time and top speed. It then takes
 * ascent from climb and averages from the sensor fields. toGpx writes one trkpt per point and
 * passes the ride name through escape; the object holds no state.
 */
package fr.garvolin.app.rides

import fr.garvolin.app.routing.GeoMath
import java.time.Instant
import java.util.Locale

object RideMath {

    private const val MOVING_MPS = 1.5    // au-dessus de 5.4 km/h on considère qu'on roule
    private const val MAX_PLAUSIBLE_MPS = 22.0 // >79 km/h => segment aberrant (erreur GPS)

    fun stats(points: List<RidePoint>): RideStats {
        var distance = 0.0
        var movingSec = 0L
        var maxSpeed = 0.0

        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            val d = GeoMath.distance(a.position, b.position)
            // Point times are epoch milliseconds, as toGpx reads them, so dt is in seconds.
            val dt = (b.time - a.time) / 1000.0
            if (dt <= 0) continue
            // A reported sensor speed is preferred; without one, speed is derived from distance
            // over time.
            val v = b.speed ?: (d / dt)
            // The check uses the position-derived speed, not v, so 100 m in 2 s (50 m/s) is
            // dropped even when the sensor reports a low speed.
            if (d / dt > MAX_PLAUSIBLE_MPS) continue // téléportation : on ignore le segment
            distance += d
            // toLong truncates, so a 1.9 s segment adds 1 s.
            if (v >= MOVING_MPS) movingSec += dt.toLong()
            if (v > maxSpeed && v < MAX_PLAUSIBLE_MPS) maxSpeed = v
        }

        val elevations = points.mapNotNull { it.ele }
        // Ascent is computed only when every point has an elevation; a single missing value gives
        // 0.
        val ascent = if (elevations.isNotEmpty() && elevations.size == points.size)
            climb(elevations, 6.0) else 0.0

        // Elapsed time also covers skipped segments and stops.
        val elapsed = if (points.size >= 2) (points.last().time - points.first().time) / 1000 else 0L

        return RideStats(
            distanceMeters = distance,
            movingSeconds = movingSec,
            elapsedSeconds = elapsed,
            maxSpeedMps = maxSpeed,
            ascendMeters = ascent,
            avgHeartRate = points.mapNotNull { it.hr }.filter { it > 0 }.takeIf { it.isNotEmpty() }?.average()?.toInt(),
            maxHeartRate = points.mapNotNull { it.hr }.filter { it > 0 }.maxOrNull(),
            avgCadence = points.mapNotNull { it.cad }.filter { it > 0 }.takeIf { it.isNotEmpty() }?.average()?.toInt(),
            avgPower = points.mapNotNull { it.power }.filter { it >= 0 }.takeIf { it.isNotEmpty() }?.average()?.toInt()
        )
    }

    /** Dénivelé positif avec filtre à seuil. */
    private fun climb(ele: List<Double>, threshold: Double): Double {
        if (ele.isEmpty()) return 0.0
        var total = 0.0
        var ref = ele.first()
        for (e in ele) {
            // With threshold 6 and elevations 100, 104, 107, 103, 110, only 107 counts, so the
            // total is 7. A drop of at least 6 moves ref down, so the next rise is measured from
            // the low point.
            if (e - ref >= threshold) {
                total += e - ref
                ref = e
            } else if (ref - e >= threshold) {
                ref = e
            }
        }
        return total
    }

    /** Sérialise une ride en GPX 1.1 (trkpt + ele + time + extensions FC/cadence/puissance). */
    fun toGpx(ride: Ride): String = buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<gpx version="1.1" creator="GarvoLin" xmlns="http://www.topografix.com/GPX/1/1" xmlns:gpxtpx="http://www.garmin.com/xmlschemas/TrackPointExtension/v1">""")
        appendLine("""  <metadata><name>${escape(ride.name)}</name><time>${Instant.ofEpochMilli(ride.startedAt)}</time></metadata>""")
        appendLine("""  <trk><name>${escape(ride.name)}</name><type>cycling</type><trkseg>""")
        for (p in ride.points) {
            append("""    <trkpt lat="${p.lat}" lon="${p.lon}">""")
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            p.ele?.let { append("<ele>${"%.1f".format(Locale.US, it)}</ele>") }
            append("<time>${Instant.ofEpochMilli(p.time)}</time>")
            val hasSensors = p.hr != null || p.cad != null || p.power != null
            if (hasSensors) {
                append("<extensions>")
                // Power is written directly under extensions, while heart rate and cadence go
                // inside the TrackPointExtension.
                p.power?.let { append("<power>$it</power>") }
                if (p.hr != null || p.cad != null) {
                    append("<gpxtpx:TrackPointExtension>")
                    p.hr?.let { append("<gpxtpx:hr>$it</gpxtpx:hr>") }
                    p.cad?.let { append("<gpxtpx:cad>$it</gpxtpx:cad>") }
                    append("</gpxtpx:TrackPointExtension>")
                }
                append("</extensions>")
            }
            appendLine("</trkpt>")
        }
        appendLine("  </trkseg></trk>")
        appendLine("</gpx>")
    }

    /**
     * "&" must be replaced first, or the "&" of "&lt;" would be escaped again.
     */
    private fun escape(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}

/*
 * Computes sunset and sunrise instants for a date and position with the sunrise equation; both
 * public functions delegate to one private calculation, which returns null when the sun never
 * crosses the horizon that day.
 */
package fr.garvolin.app.navigation

import fr.garvolin.app.routing.LatLon
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Calcul du coucher (et lever) de soleil à une position et une date.
 */
object Sun {
    fun sunset(date: LocalDate, p: LatLon): Instant? = event(date, p, setting = true)
    fun sunrise(date: LocalDate, p: LatLon): Instant? = event(date, p, setting = false)

    private fun event(date: LocalDate, p: LatLon, setting: Boolean): Instant? {
        // Whole days since the equation's reference epoch, taken from UTC midnight of the date and
        // rounded down.
        val n = floor(date.atStartOfDay().toEpochSecond(ZoneOffset.UTC) / 86400.0 + 2440587.5 + 0.5 - 2451545 + 0.0008)
        // East longitudes shift the approximate solar noon earlier.
        val jStar = n - p.lon / 360.0
        val m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360)
        val center = 1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m)
        val lambda = Math.toRadians((Math.toDegrees(m) + center + 180 + 102.9372) % 360)
        val jTransit = 2451545 + jStar + 0.0053 * sin(m) - 0.0069 * sin(2 * lambda)
        val decl = asin(sin(lambda) * sin(Math.toRadians(23.4397)))
        val lat = Math.toRadians(p.lat)
        val cosOmega = (sin(Math.toRadians(-0.833)) - sin(lat) * sin(decl)) / (cos(lat) * cos(decl))
        // Out of range, acos is undefined, so polar day or night gives null.
        if (cosOmega !in -1.0..1.0) return null   // soleil jamais couché / levé (hautes latitudes)
        val omega = Math.toDegrees(acos(cosOmega))
        // Sunset adds the hour angle to the transit, and sunrise subtracts it.
        val j = jTransit + (if (setting) omega else -omega) / 360.0
        // Converts the Julian day back to Unix milliseconds.
        return Instant.ofEpochMilli(((j - 2440587.5) * 86400000).toLong())
    }
}

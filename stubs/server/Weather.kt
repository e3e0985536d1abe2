/*
 * Replacement for MET Norway's Locationforecast 2.0 (WEATHER_BASE_URL, GET compact?lat=&lon=):
 * answers with the hourly series of the nearest place in data/forecasts.json, its hours counted
 * from the current whole hour, in the service's JSON shape (properties.timeseries[].time,
 * data.instant.details, data.next_1_hours.details.precipitation_amount).
 */
package fr.garvolin.stubs.server

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class Weather(file: File) {
    private val places: List<JsonObject> =
        Json.parseToJsonElement(file.readText()).jsonObject["places"]!!.jsonArray.map { it.jsonObject }

    fun handle(c: Call): Reply? {
        // MET Norway refuses a request with 403 when it lacks an identifying User-Agent. This stub
        // never looks at headers, because Call holds none.
        if (c.path != "/weather/compact") return null
        val lat = c.query["lat"]?.toDoubleOrNull()
        val lon = c.query["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            return errorReply(400, "lat and lon expected")
        }
        val place = places.minBy { distance(lat, lon, it.num("lat"), it.num("lon")) }
        val series = { key: String -> place[key]!!.jsonArray.map { it.jsonPrimitive.double } }
        val precip = series("precip")
        val temp = series("temp")
        val wind = series("wind")
        val start = Instant.now().truncatedTo(ChronoUnit.HOURS)
        return json(200, buildJsonObject {
            put("type", "Feature")
            putJsonObject("geometry") {
                put("type", "Point")
                put("coordinates", buildJsonArray { add(lon); add(lat); add(100) })
            }
            putJsonObject("properties") {
                putJsonObject("meta") {
                    put("updated_at", start.toString())
                    putJsonObject("units") {
                        put("air_temperature", "celsius")
                        put("precipitation_amount", "mm")
                        put("wind_speed", "m/s")
                    }
                }
                putJsonArray("timeseries") {
                    precip.indices.forEach { h ->
                        add(buildJsonObject {
                            put("time", start.plus(h.toLong(), ChronoUnit.HOURS).toString())
                            putJsonObject("data") {
                                putJsonObject("instant") {
                                    // The real compact answer also gives air pressure, cloud
                                    // cover, humidity and wind direction in these details, plus
                                    // next_6_hours and next_12_hours blocks. This stub gives only
                                    // temperature and wind speed, and only next_1_hours.
                                    putJsonObject("details") {
                                        put("air_temperature", temp[h])
                                        put("wind_speed", wind[h])
                                    }
                                }
                                putJsonObject("next_1_hours") {
                                    putJsonObject("summary") { put("symbol_code", if (precip[h] > 0) "rain" else "cloudy") }
                                    putJsonObject("details") { put("precipitation_amount", precip[h]) }
                                }
                            }
                        })
                    }
                }
            }
        })
    }

    private fun JsonObject.num(key: String) = this[key]!!.jsonPrimitive.double
}

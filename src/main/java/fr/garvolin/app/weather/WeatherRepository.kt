package fr.garvolin.app.weather

import fr.garvolin.app.BuildConfig
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.Route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.Locale

/**
 * Prévisions horaires de MET Norway (Locationforecast, format « compact »).
 * Les appels réseau passent sur Dispatchers.IO ; une erreur HTTP ou réseau lève une exception.
 */
class WeatherRepository(
    private val http: OkHttpClient,
    private val baseUrl: String = BuildConfig.WEATHER_BASE_URL,
) {

    /** Prévisions horaires à [position], dans l'ordre du temps. */
    suspend fun forecastAt(position: LatLon): List<Forecast> = withContext(Dispatchers.IO) {
        // The service asks for at most four decimals and an identifying User-Agent.
        val url = String.format(Locale.ROOT, "%s/compact?lat=%.4f&lon=%.4f", baseUrl.trimEnd('/'), position.lat, position.lon)
        val req = Request.Builder().url(url)
            .header("User-Agent", "GarvoLin/${BuildConfig.VERSION_NAME} (${BuildConfig.APPLICATION_ID})")
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("MET Norway: HTTP ${resp.code}")
            parse(resp.body!!.string())
        }
    }

    /**
     * Météo le long de [route] pour un départ à [start] : la prévision en [POINTS] points, à
     * l'heure de passage. Lève une exception si le service ne répond pas.
     */
    suspend fun alongRoute(route: Route, start: Instant): RouteWeather {
        val samples = samples(route)
        return weatherFor(route, samples, fetch(samples), start)
    }

    /**
     * Départs possibles à [from] puis d'heure en heure pendant [hours] heures, du plus sec au plus
     * pluvieux (à pluie égale, le plus tôt d'abord). Lève une exception si le service ne répond pas.
     */
    suspend fun departures(route: Route, from: Instant, hours: Int = 6): List<DepartureOption> {
        val samples = samples(route)
        val series = fetch(samples)
        return (0..hours).map { h ->
            val start = from.plus(Duration.ofHours(h.toLong()))
            DepartureOption(start, weatherFor(route, samples, series, start).rainMm)
        }.sortedWith(compareBy({ it.rainMm }, { it.departure }))
    }

    /** Point échantillonné : position, distance et fraction du trajet. */
    private class Sample(val position: LatLon, val distance: Double, val fraction: Double)

    private suspend fun fetch(samples: List<Sample>): List<List<Forecast>> = coroutineScope {
        samples.map { async { forecastAt(it.position) } }.awaitAll()
    }

    /** Milieux de [POINTS] tronçons de même longueur. */
    private fun samples(route: Route): List<Sample> {
        val pts = route.points
        if (pts.size < 2) return pts.map { Sample(it, 0.0, 0.5) }
        val cum = GeoMath.cumulativeDistances(pts)
        return (0 until POINTS).map { k ->
            val f = (k + 0.5) / POINTS
            val d = cum.last() * f
            val i = cum.indexOfFirst { it >= d }.coerceIn(1, pts.size - 1)
            val a = pts[i - 1]
            val b = pts[i]
            val seg = cum[i] - cum[i - 1]
            val t = if (seg > 0) ((d - cum[i - 1]) / seg).coerceIn(0.0, 1.0) else 0.0
            Sample(LatLon(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t), d, f)
        }
    }

    private fun weatherFor(route: Route, samples: List<Sample>, series: List<List<Forecast>>, start: Instant): RouteWeather {
        val sliceHours = route.durationSeconds / 3600.0 / POINTS
        val points = samples.zip(series).mapNotNull { (s, list) ->
            val at = start.plusSeconds((route.durationSeconds * s.fraction).toLong())
            // The hour that holds `at`; a time past the end of the series has no forecast.
            val f = list.lastOrNull { !it.time.isAfter(at) } ?: list.firstOrNull() ?: return@mapNotNull null
            if (at.isAfter(f.time.plusSeconds(3600))) return@mapNotNull null
            RouteWeather.Point(s.position, s.distance, at, f)
        }
        return RouteWeather(points, points.sumOf { it.forecast.precipitationMm * sliceHours })
    }

    private companion object {
        const val POINTS = 4

        /** properties.timeseries[] : heure, pluie de l'heure suivante et température. */
        fun parse(text: String): List<Forecast> {
            val series = Json.parseToJsonElement(text).jsonObject["properties"]!!.jsonObject["timeseries"]!!.jsonArray
            return series.mapNotNull { el ->
                val o = el.jsonObject
                val data = o["data"]?.jsonObject ?: return@mapNotNull null
                // Only the hourly steps carry next_1_hours; the later six-hour steps are left out.
                val rain = data.path("next_1_hours", "details", "precipitation_amount") ?: return@mapNotNull null
                Forecast(
                    time = Instant.parse(o["time"]!!.jsonPrimitive.content),
                    precipitationMm = rain,
                    temperatureC = data.path("instant", "details", "air_temperature"),
                )
            }.sortedBy { it.time }
        }

        fun JsonObject.path(vararg keys: String): Double? {
            var o: JsonObject = this
            for (k in keys.dropLast(1)) o = o[k] as? JsonObject ?: return null
            return o[keys.last()]?.jsonPrimitive?.doubleOrNull
        }
    }
}

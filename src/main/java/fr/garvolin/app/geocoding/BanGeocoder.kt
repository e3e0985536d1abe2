/*
 * Turns a free-text address query into at most six Place suggestions by calling the search
 * endpoint at baseUrl, optionally biased toward a position. It then keeps only features whose
 * score reaches MIN_SCORE. Each kept GeoJSON feature gives a name, a detail made of postcode and
 * city, and a position read from its coordinate pair.
 */
package fr.garvolin.app.geocoding

import fr.garvolin.app.routing.LatLon
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Recherche d'adresses via l'API Adresse de l'État (base adresse nationale).
 */
class BanGeocoder(
    private val http: OkHttpClient,
    private val baseUrl: String = "https://data.geopf.fr/geocodage/search",
) : Geocoder {

    override suspend fun search(query: String, near: LatLon?): List<Place> {
        val q = query.trim()
        // Queries shorter than three characters after trimming return an empty list without a
        // network call; for example, " ab " trims to length 2.
        if (q.length < 3) return emptyList()

        val url = baseUrl.toHttpUrl().newBuilder()
            .addQueryParameter("q", q)
            .addQueryParameter("limit", "6")
            .apply {
                // Biaise les résultats autour de la position.
                if (near != null) {
                    addQueryParameter("lat", near.lat.toString())
                    addQueryParameter("lon", near.lon.toString())
                }
            }
            .build()

        val json = getJson(http, url, "BAN")
        // A response with no features array gives an empty result rather than an error.
        val features = json["features"]?.jsonArray ?: emptyList()

        return features.mapNotNull { el ->
            val obj = el.jsonObject
            // A feature with no properties, or later with no geometry coordinates, throws here
            // through !! and fails the whole search instead of skipping that feature.
            val props = obj["properties"]!!.jsonObject
            // A missing or non-numeric score becomes 0.0, so such features are dropped by the
            // MIN_SCORE check; for example, 0.39 is dropped and 0.4 is kept.
            val score = props["score"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
            // Filtre les suggestions approximatives.
            if (score < MIN_SCORE) return@mapNotNull null
            // GeoJSON orders coordinates as longitude then latitude, which is why index 1 becomes
            // lat and index 0 becomes lon below.
            val coords = obj["geometry"]!!.jsonObject["coordinates"]!!.jsonArray
            val name = props["name"]?.jsonPrimitive?.content.orEmpty()
            // Context optionnel : code postal + ville, utile pour désambiguïser
            // les rues homonymes.
            val postcode = props["postcode"]?.jsonPrimitive?.content
            val city = props["city"]?.jsonPrimitive?.content
            // Joins whichever of postcode and city are present with a space, for example "75001
            // Paris", and is empty when both are absent.
            val detail = listOfNotNull(postcode, city).joinToString(" ")
                // Évite la répétition détail = nom.
                .let { if (it == name) "" else it }
            Place(
                name = name,
                detail = detail,
                position = LatLon(lat = coords[1].jsonPrimitive.double, lon = coords[0].jsonPrimitive.double),
                relevance = score,
            )
        }
    }

    private companion object {
        // En dessous : suggestion trop approximative.
        const val MIN_SCORE = 0.4
    }
}

/*
 * Turns a free-text query into places by calling a Photon search endpoint and mapping each
 * returned GeoJSON feature to a Place. The request carries the current I18n language, a limit of
 * six and an optional position bias, and the JSON object from getJson is read feature by feature.
 */
package fr.garvolin.app.geocoding

import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.routing.LatLon
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Géocodeur s'appuyant sur Photon (données OpenStreetMap) : au plus 6 résultats,
 * la position [near] étant transmise au service lorsqu'elle est connue.
 */
class PhotonGeocoder(
    private val http: OkHttpClient,
    private val baseUrl: String = "https://photon.komoot.io/api/",
) : Geocoder {

    override suspend fun search(query: String, near: LatLon?): List<Place> {
        val url = baseUrl.toHttpUrl().newBuilder()
            .addQueryParameter("q", query)
            .addQueryParameter("lang", I18n.lang.code) // nom de la bonne locale
            .addQueryParameter("limit", "6")
            .apply {
                // Latitude and longitude are added only when near is non-null; otherwise the
                // request has no location bias.
                near?.let {
                    addQueryParameter("lat", it.lat.toString())
                    addQueryParameter("lon", it.lon.toString())
                }
            }
            .build()

        val json = getJson(http, url, "Photon")
        // A response without a features array yields an empty list.
        return (json["features"]?.jsonArray ?: emptyList()).map { feature ->
            val obj = feature.jsonObject
            // GeoJSON puts longitude first, so [2.35, 48.85] becomes LatLon(48.85, 2.35); a
            // feature lacking geometry, coordinates or properties throws through !!.
            val coords = obj["geometry"]!!.jsonObject["coordinates"]!!.jsonArray // [lon, lat]
            obj["properties"]!!.jsonObject.toPlace(LatLon(coords[1].jsonPrimitive.double, coords[0].jsonPrimitive.double))
        }
    }
}

package fr.garvolin.app.ui.map

import fr.garvolin.app.geocoding.Place
import fr.garvolin.app.hazards.Hazard
import fr.garvolin.app.location.Fix
import fr.garvolin.app.poi.Poi
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.routing.GpxTrack
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.Route
import fr.garvolin.app.routing.RoutePreferences
import fr.garvolin.app.weather.DepartureOption
import fr.garvolin.app.weather.RouteWeather

/**
 * Every field has a default, so MapUiState() is the starting state: no fix, no route, nothing
 * open. Because it is a data class, copies with identical fields compare equal; the request
 * counters are what tell a repeated request apart. selectedRoute stays 0 even while routes is
 * empty, so it needs a bounds check before indexing. For departures, null means not requested,
 * unlike an empty list.
 */
data class MapUiState(
    val fix: Fix? = null,
    val query: String = "",
    val suggestions: List<Place> = emptyList(),
    val searchError: String? = null,     // message d'erreur de la recherche
    val searching: Boolean = false,      // recherche en cours
    val destination: Place? = null,
    val start: Place? = null,            // départ choisi à la main (null = position GPS)
    val pickingStart: Boolean = false,   // le prochain appui sur la carte fixe le départ
    val openedSaved: String? = null,     // id du lieu enregistré ouvert (feuille de détail)
    val via: List<Place> = emptyList(),  // étapes intermédiaires, dans l'ordre de passage
    val profile: RideProfile = RideProfile.CYCLEWAY,
    val preferences: RoutePreferences = RoutePreferences(),
    val reliefDelta: Pair<Double, Double>? = null,  // montées / descentes cumulées
    val routes: List<Route> = emptyList(),
    val selectedRoute: Int = 0,
    val loading: Boolean = false,
    val error: String? = null,
    val recenterRequest: Int = 0,
    // Un lieu à centrer sur la carte. Une requête par déclenchement (le lieu peut se répéter),
    // comme `recenterRequest`.
    val focus: LatLon? = null,
    val focusRequest: Int = 0,
    val info: String? = null,            // message non bloquant
    val weather: RouteWeather? = null,   // météo le long du tracé
    val departures: List<DepartureOption>? = null, // « partir à quel moment ? » (null si non demandé)
    val importedTrack: GpxTrack? = null, // trace importée, le cas échéant
    val paywall: PremiumFeature? = null, // feuille « offre Premium » ouverte (null si fermée)
    val loop: LoopSettings? = null,      // boucle demandée (null si itinéraire direct)
    val selectedPoi: Poi? = null,        // POI ouvert en feuille
    val selectedHazard: Hazard? = null,  // signalement ouvert en feuille
)

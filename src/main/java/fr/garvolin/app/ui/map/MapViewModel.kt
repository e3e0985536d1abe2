/*
 * Holds the map tab's state in one MapUiState flow and turns user actions into calls on the
 * container's geocoding, planning, weather, saved-route, quota and navigation services. Every
 * action changes _ui through update { copy(...) }, and long work runs in viewModelScope. Route,
 * loop, GPX and saved-route work share routeJob, so starting one cancels the previous one. The
 * loop and importedTrack fields decide what kind of route is shown: computeRoutes leaves those
 * modes alone, and guidance follows them as tracks. Guidance is attached by runNavigation, which
 * owns navJob and rideFixJob, and the navState watcher in init tears them down on Idle or Arrived.
 */
package fr.garvolin.app.ui.map

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.garvolin.app.GarvoLinApp
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.geocoding.FavoriteKind
import fr.garvolin.app.geocoding.Place
import fr.garvolin.app.habits.HabitSuggestion
import fr.garvolin.app.habits.TripHabits
import fr.garvolin.app.hazards.Hazard
import fr.garvolin.app.hazards.HazardType
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.live.GroupMember
import fr.garvolin.app.location.Fix
import fr.garvolin.app.navigation.NavState
import fr.garvolin.app.navigation.RouteTracker
import fr.garvolin.app.navigation.VoiceAnnouncer
import fr.garvolin.app.poi.Poi
import fr.garvolin.app.poi.PoiCategory
import fr.garvolin.app.premium.Monetization
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.rides.Ride
import fr.garvolin.app.routing.BikeType
import fr.garvolin.app.routing.EBikeTrip
import fr.garvolin.app.routing.GpxTrack
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.Relief
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.Route
import fr.garvolin.app.routing.RoutePreference
import fr.garvolin.app.routing.RouteRequest
import fr.garvolin.app.routing.SavedRoute
import fr.garvolin.app.widget.QuickAction
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLngBounds

/**
 * État et actions de l'onglet Carte : recherche, itinéraires, boucles, GPX, guidage.
 * Obtenu par `by viewModels()` ; pilote les classes du domaine de [container].
 */
class MapViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast means this view model can only be built when the Application is a GarvoLinApp; any
     * other application class throws ClassCastException here.
     */
    val container = (app as GarvoLinApp).container

    /**
     * Single source of UI state. It is internal so other code in the module can read and update
     * it, while the screen gets only the read-only ui view.
     */
    internal val _ui = MutableStateFlow(MapUiState())
    val ui: StateFlow<MapUiState> = _ui.asStateFlow()

    /**
     * The navigation service's own flow, exposed directly; the init watcher and runNavigation both
     * observe it.
     */
    val navState: StateFlow<NavState> = container.navigation.state
    /** Boucles gratuites restantes ce mois-ci. */
    val loopsLeft: StateFlow<Int> = container.loopQuota.remaining
    val groupCode: StateFlow<String?> = container.group.code
    val groupMembers: StateFlow<List<GroupMember>> = container.group.members
    /**
     * Started eagerly, with the current settings' categories as the initial value, so a value is
     * available before any collector subscribes.
     */
    val poiCategories: StateFlow<Set<PoiCategory>> = PoiCategoriesFlow(container.settings.settings)
        .stateIn(viewModelScope, SharingStarted.Eagerly, container.settings.current.poiCategories)

    internal var firstFixLogged = false
    /** Action rapide reçue avant la première position. */
    internal var pendingQuick: QuickAction? = null

    /** Zone visible de la carte (pour « enregistrer la zone affichée »). */
    var visibleBounds: LatLngBounds? = null
        private set

    /** Batterie du VAE au départ, pour la ligne « arrivée à … % ». */
    var ebikeTrip: EBikeTrip? = null
        private set

    /**
     * Voice settings are copied in by the first init collector, and the engine is released in
     * onCleared.
     */
    private val voice = VoiceAnnouncer(app)
    /**
     * Each job reference lets a new request cancel the previous one of the same kind. locationJob
     * guards startLocation, routeJob is shared by route, loop, GPX and saved-route work, and
     * navJob and rideFixJob belong to runNavigation.
     */
    private var locationJob: Job? = null
    private var routeJob: Job? = null
    private var navJob: Job? = null
    private var rideFixJob: Job? = null
    /**
     * Wall-clock start time of the last guidance launched by startNavigation. It stays 0 until
     * then, and in that case onArrived uses the current time.
     */
    private var navStartedAt = 0L

    init {
        viewModelScope.launch {
            // Every settings emission re-applies all four voice settings, so changes made while
            // the screen is open take effect at once.
            container.settings.settings.collect { s ->
                voice.enabled = s.voiceEnabled
                voice.volume = s.voiceVolume
                voice.voiceId = s.voiceId
                voice.speechRate = s.speechRate
            }
        }
        // Recherche : texte saisi → géocodeur (une requête à la fois, la plus récente).
        viewModelScope.launch {
            // distinctUntilChanged drops a query identical to the previous one, and debounce waits
            // for 350 ms without typing. collectLatest then cancels a search that is still running
            // when a newer query arrives.
            @OptIn(FlowPreview::class)
            QueryFlow(_ui).distinctUntilChanged().debounce(SEARCH_DEBOUNCE_MS)
                .collectLatest { SearchQueryCollector(this@MapViewModel).emit(it) }
        }
        // Profil du cycliste modifié → itinéraires recalculés.
        viewModelScope.launch {
            // drop(1) skips the first value the flow emits, so only later profile changes reach
            // the recompute collector, not the values present at startup.
            RiderProfileFlow(container.settings.settings).distinctUntilChanged().drop(1)
                .collect(RouteRecomputeCollector(this@MapViewModel))
        }
        // Fin du guidage (arrivée ou arrêt) : surveillance et alertes arrêtées.
        viewModelScope.launch {
            // navState is a StateFlow, so its current value arrives at once. When it is Idle at
            // startup, stopRideServices returns early because no jobs exist yet.
            navState.collect { st ->
                if (st is NavState.Arrived) onArrived()
                if (st is NavState.Idle || st is NavState.Arrived) stopRideServices()
            }
        }
        startLocation()
        // A saved session is resumed only when nothing is running. runNavigation is attached only
        // if resumeSaved reports success, and it passes resumed = true on to the navigation loop.
        if (navState.value is NavState.Idle && container.navigation.hasSavedSession()) {
            viewModelScope.launch {
                if (container.navigation.resumeSaved()) runNavigation(resumed = true)
            }
        }
    }

    /** Lance (ou relance, après l'octroi de la permission) le suivi de position. */
    fun startLocation() {
        // Returns early while a tracking job is still running. A job that ended after an error
        // (logged by catch) is no longer active, so calling this again restarts tracking.
        if (locationJob?.isActive == true) return
        locationJob = viewModelScope.launch {
            container.location.updates()
                .catch { DebugLog.e(TAG, "Suivi de position interrompu", it) }
                .collect(LocationFixCollector(this@MapViewModel))
        }
    }

    // ---- Recherche et points ----

    fun setQuery(q: String) = _ui.update { it.copy(query = q) }

    /** Recherche ponctuelle (choix du départ). */
    suspend fun search(q: String): List<Place> = container.geocoder.search(q, _ui.value.fix?.position)

    /** Destination choisie (suggestion, favori, récent, appui long, POI). */
    fun setDestination(place: Place) {
        // The place is stored as recent before the state changes. The copy then clears every other
        // route source (loop, imported track, opened saved route), so the guard in computeRoutes
        // does not block the new computation.
        container.places.addRecent(place)
        _ui.update {
            it.copy(
                destination = place, query = place.name, suggestions = emptyList(), searchError = null,
                loop = null, importedTrack = null, openedSaved = null, selectedPoi = null,
            )
        }
        computeRoutes()
    }

    /** Départ choisi à la main ; null = ma position. */
    fun setStart(place: Place?) {
        place?.let { container.places.addRecent(it) }
        _ui.update { it.copy(start = place, pickingStart = false) }
        // Routes are recomputed only in plain destination mode; loops and imported tracks keep
        // their own start and are not rerouted here.
        if (_ui.value.destination != null && _ui.value.loop == null && _ui.value.importedTrack == null) computeRoutes()
    }

    fun pickStartOnMap() = _ui.update { it.copy(pickingStart = true) }

    fun addVia(place: Place) {
        // via is an ordered list. Subtracting a place in removeVia drops only its first equal
        // occurrence.
        _ui.update { it.copy(via = it.via + place) }
        computeRoutes()
    }

    fun removeVia(place: Place) {
        _ui.update { it.copy(via = it.via - place) }
        computeRoutes()
    }

    /** Appui long sur la carte : départ si on le choisit, sinon destination. */
    fun onMapLongPress(p: LatLon) {
        val place = Place(tr("Point sur la carte", "Point on the map"), coords(p), p)
        // pickingStart is set by pickStartOnMap and cleared by setStart, so only the first long
        // press after that request becomes the start.
        if (_ui.value.pickingStart) setStart(place) else setDestination(place)
    }

    fun clearRoute() {
        // Cancels any route, loop or track computation still running, so its result cannot refill
        // the cleared state. The start and the profile are kept.
        routeJob?.cancel()
        _ui.update {
            it.copy(
                destination = null, via = emptyList(), routes = emptyList(), selectedRoute = 0, loop = null,
                importedTrack = null, openedSaved = null, query = "", weather = null, departures = null,
                error = null, loading = false,
            )
        }
    }

    fun setFavorite(kind: FavoriteKind, place: Place) {
        container.places.setFavorite(kind, place)
        _ui.update { it.copy(info = tr("${kind.label} enregistré", "${kind.label} saved")) }
    }

    /** Destinations habituelles à cette heure, proposées quand la recherche est vide. */
    fun habitSuggestions(): List<HabitSuggestion> =
        TripHabits.suggest(container.habits.trips.value, System.currentTimeMillis(), _ui.value.fix?.position)

    // ---- Itinéraires ----

    fun setProfile(p: RideProfile) {
        _ui.update { it.copy(profile = p) }
        // Profile and preference changes both rerun computeRoutes, which returns without effect
        // when there is no destination or when a loop or track is shown.
        computeRoutes()
    }

    fun togglePreference(p: RoutePreference) {
        _ui.update { it.copy(preferences = it.preferences.toggle(p)) }
        computeRoutes()
    }

    fun selectRoute(i: Int) {
        // Departure suggestions belong to one route, so they are cleared; hazards and weather are
        // then fetched for the newly selected route.
        _ui.update { it.copy(selectedRoute = i, departures = null) }
        selectedRoute()?.let { aroundRoute(it) }
    }

    /**
     * Returns null when the index falls outside the current list, for example after the routes
     * were emptied.
     */
    fun selectedRoute(): Route? = _ui.value.let { it.routes.getOrNull(it.selectedRoute) }

    /**
     * Callers that captured a state snapshot before launching pass it as s, so the request matches
     * the state at the time of the action. The relief setting is stored as a string. runCatching
     * around Relief.valueOf makes an unknown name fall back to the relief already in the state's
     * preferences. Rider data always comes from the current settings.
     */
    private fun request(from: LatLon, to: LatLon, s: MapUiState = _ui.value) = RouteRequest(
        from = from,
        to = to,
        profile = s.profile,
        preferences = s.preferences.copy(
            relief = runCatching { Relief.valueOf(container.settings.current.relief) }.getOrDefault(s.preferences.relief),
        ),
        via = s.via.map { it.position },
        rider = container.settings.current.rider,
    )

    /** Calcule les itinéraires vers la destination (depuis le départ choisi ou la position). */
    fun computeRoutes() {
        val s = _ui.value
        // With no destination there is nothing to compute. Loop and track modes own the route
        // list, so they also return without touching state.
        val dest = s.destination ?: return
        if (s.loop != null || s.importedTrack != null) return
        // The start is taken first from the chosen start, then from the current fix. With neither,
        // an error is shown and no request is sent.
        val from = s.start?.position ?: s.fix?.position ?: run {
            _ui.update { it.copy(error = tr("Position inconnue : choisissez un départ", "Unknown position: choose a start")) }
            return
        }
        // Cancelling the previous job before launching ensures that only the latest request can
        // write routes.
        routeJob?.cancel()
        _ui.update { it.copy(loading = true, error = null, weather = null, departures = null) }
        routeJob = viewModelScope.launch {
            try {
                val routes = container.planning.routes(request(from, dest.position, s))
                // focusRequest is a counter: incrementing it signals a new focus even when the
                // position equals the previous one.
                _ui.update { it.copy(routes = routes, selectedRoute = 0, loading = false, focus = dest.position, focusRequest = it.focusRequest + 1) }
                routes.firstOrNull()?.let { aroundRoute(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DebugLog.e(TAG, "Calcul d'itinéraire échoué", e)
                // Routes are emptied so a stale list is not shown next to the error, and the
                // exception message is preferred over the generic text.
                _ui.update { it.copy(routes = emptyList(), loading = false, error = e.message ?: tr("Itinéraire impossible", "No route found")) }
            }
        }
    }

    /** Boucles proposées depuis le départ, sans rien compter (démarrer ou enregistrer compte) ; false si le quota du mois est épuisé. */
    fun startLoopMode(s: LoopSettings, p: RideProfile): Boolean {
        // Premium users skip the quota. Otherwise the quota is refreshed before loopsLeft is read,
        // so the monthly check sees fresh data.
        val unlimited = container.premium.has(PremiumFeature.LOOPS)
        if (!unlimited) {
            container.loopQuota.refresh()
            if (loopsLeft.value <= 0) {
                _ui.update { it.copy(error = noFreeLoops()) }
                return false
            }
        }
        val from = _ui.value.start?.position ?: _ui.value.fix?.position ?: run {
            _ui.update { it.copy(error = tr("Position inconnue : choisissez un départ", "Unknown position: choose a start")) }
            return true
        }
        routeJob?.cancel()
        _ui.update {
            it.copy(
                loop = s, profile = p, destination = null, via = emptyList(), routes = emptyList(), importedTrack = null,
                openedSaved = null, loading = true, error = null, weather = null, departures = null,
            )
        }
        // Sans direction choisie : trois caps répartis autour d'un cap tiré au sort.
        val directions = s.directionDeg?.let { listOf(it) }
            ?: Random.nextInt(360).let { a -> listOf(a, (a + 120) % 360, (a + 240) % 360) }
        routeJob = viewModelScope.launch {
            try {
                // Start and end of the request are the same point. The length is in meters
                // (lengthKm × 1000, e.g. 25 km → 25000.0). The headings are either the chosen one
                // or three spread 120° apart from a random one: 50 gives 50, 170, 290, and 300
                // gives 300, 60, 180 through the modulo. Results are ordered with
                // LoopLengthComparator built from the settings.
                val loops = container.planning.loops(request(from, from, _ui.value), s.lengthKm * 1000.0, directions)
                    .sortedWith(LoopLengthComparator(s))
                _ui.update { it.copy(routes = loops, selectedRoute = 0, loading = false, focus = from, focusRequest = it.focusRequest + 1) }
                // Hazards and weather are fetched for the first loop, which is the selected one.
                aroundRoute(loops.first())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DebugLog.e(TAG, "Boucles impossibles", e)
                _ui.update { it.copy(loading = false, error = e.message ?: tr("Aucune boucle trouvée", "No loop found")) }
            }
        }
        return true
    }

    /** Importe un fichier GPX et l'affiche, prêt à suivre. */
    fun importGpx(uri: Uri) {
        // GPX reading shares routeJob, so an import cancels any route or loop computation in
        // progress.
        routeJob?.cancel()
        _ui.update { it.copy(loading = true, error = null) }
        routeJob = viewModelScope.launch {
            try {
                // The track read from the URI goes through showTrack, which decides whether to
                // route it or follow it as it is.
                showTrack(readGpxTrack(this@MapViewModel, uri, getApplication()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DebugLog.e(TAG, "Import GPX échoué", e)
                _ui.update { it.copy(loading = false, error = e.message ?: tr("Fichier GPX illisible", "Unreadable GPX file")) }
            }
        }
    }

    /** « Refaire cette sortie » : la trace de la sortie devient l'itinéraire à suivre. */
    fun rideAgain(ride: Ride) {
        // showTrack reads the first and last points, so a ride needs at least two.
        if (ride.points.size < 2) return
        val points = ride.points.map { it.position }
        // Elevations are passed only when every point has one; a single missing value makes the
        // whole list null.
        val elevations = ride.points.map { it.ele }.takeIf { e -> e.all { it != null } }?.map { it!! }
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            try {
                showTrack(GpxTrack(ride.name, points, elevations, false))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(loading = false, error = e.message ?: tr("Trace inutilisable", "Unusable track")) }
            }
        }
    }

    /** Un tracé suivi : trace dense telle quelle, tracé d'itinéraire épars routé par ses points. */
    private suspend fun showTrack(track: GpxTrack) {
        val s = _ui.value
        val first = track.points.first()
        val last = track.points.last()
        // The endpoints come from the track. Via points the user set are removed so they do not
        // mix with the track.
        val req = request(first, last, s.copy(via = emptyList()))
        // Sans routeur joignable, le tracé épars est suivi tel quel.
        val routed = if (track.isSparseRoute && track.points.size > 2) {
            // Only interior points can become via points, since the start and end are already the
            // request's from and to.
            val inner = track.points.subList(1, track.points.lastIndex)
            // step is a ceiling division, so at most MAX_GPX_VIA points are kept. With a limit of
            // 10 and 25 interior points, step = (25 + 9) / 10 = 3, and indices 0, 3, … 24 give 9
            // points. take enforces the limit.
            val step = (inner.size + MAX_GPX_VIA - 1) / MAX_GPX_VIA
            val via = inner.filterIndexed { i, _ -> i % step == 0 }.take(MAX_GPX_VIA)
            try {
                // A single route without alternatives is requested, and first() takes it.
                container.planning.routes(req.copy(via = via, alternatives = false)).first()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DebugLog.w(TAG, "Tracé épars non routé : ${e.message}")
                null
            }
        } else null
        // trackRoute builds the route from the track itself. It is used for dense tracks and when
        // routing the sparse one failed.
        val route = routed ?: container.planning.trackRoute(track, req)
        // The destination is built from the track name and last point, and start is reset to the
        // current position. importedTrack stays set, so computeRoutes and setStart leave this
        // route alone.
        _ui.update {
            it.copy(
                importedTrack = track, routes = listOf(route), selectedRoute = 0, loop = null, via = emptyList(),
                destination = Place(track.name, "", last), start = null, openedSaved = null, query = track.name,
                loading = false, error = null, weather = null, departures = null,
                focus = first, focusRequest = it.focusRequest + 1,
            )
        }
        aroundRoute(route)
    }

    /**
     * Asks the content resolver for the display name. A null or empty cursor, or any exception,
     * falls back to the URI's last path segment, which may itself be null.
     */
    fun displayName(uri: Uri): String? = runCatching {
        getApplication<Application>().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment

    // ---- Itinéraires enregistrés et partagés ----

    /** Enregistre l'itinéraire affiché ; une boucle compte dans le quota. */
    fun saveRoute(name: String): Boolean {
        val s = _ui.value
        val route = selectedRoute() ?: return false
        val isLoop = s.loop != null
        // Only loops cost quota, and only without premium. consume receives the route, and a false
        // result refuses the save.
        if (isLoop && !container.premium.has(PremiumFeature.LOOPS) && !container.loopQuota.consume(route)) {
            quotaRefused()
            return false
        }
        // Without a chosen start, the current position becomes a place at the route's first point.
        // With no fix either, the start stays null.
        val start = s.start ?: s.fix?.let { Place(tr("Ma position", "My location"), "", route.points.first()) }
        // Loops have no destination, so a place is built from the given name and the route's last
        // point.
        val dest = s.destination ?: Place(name, "", route.points.last())
        val saved = SavedRoute.of(name, route, start, dest, s.via, isLoop)
        container.savedRoutes.add(saved)
        // openedSaved records the new id, so the shown route is marked as saved.
        _ui.update { it.copy(openedSaved = saved.id, info = tr("Itinéraire enregistré", "Route saved")) }
        return true
    }

    fun openSavedRoute(r: SavedRoute) {
        routeJob?.cancel()
        // The stored route is rescaled with the current time factor from settings before it is
        // shown.
        val route = r.toRoute().withTimeFactor(container.settings.timeFactor())
        // Setting importedTrack from the saved route makes guidance follow it as a track and
        // blocks computeRoutes. A saved loop gets LoopSettings whose length is the rounded
        // distance: 23600 m → 23.6 → 24 km.
        _ui.update {
            it.copy(
                routes = listOf(route), selectedRoute = 0, start = r.start?.toPlace(), destination = r.destination.toPlace(),
                via = r.via.map { v -> v.toPlace() }, profile = r.rideProfile, query = r.name, openedSaved = r.id,
                loop = if (r.isLoop) LoopSettings((r.distanceMeters / 1000).roundToInt()) else null,
                importedTrack = r.toGpxTrack(), loading = false, error = null, weather = null, departures = null,
                focus = route.points.first(), focusRequest = it.focusRequest + 1,
            )
        }
        aroundRoute(route)
    }

    /** Lien de partage de l'itinéraire, null en cas d'échec. */
    suspend fun shareLink(route: SavedRoute): String? = try {
        container.routeShare.share(route)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DebugLog.e(TAG, "Partage échoué", e)
        _ui.update { it.copy(error = tr("Partage impossible : ", "Sharing failed: ") + e.message.orEmpty()) }
        null
    }

    /** Lien garvolin://route/<id> reçu : l'itinéraire est rapatrié, enregistré et ouvert. */
    fun receiveSharedRoute(id: String) {
        // Fetch, save and open run in that order; a failure at any step shows an error and skips
        // the rest. The info is set after openSavedRoute, which clears error but not info.
        viewModelScope.launch {
            try {
                val r = container.routeShare.fetch(id)
                container.savedRoutes.add(r)
                openSavedRoute(r)
                _ui.update { it.copy(info = tr("Itinéraire reçu : ${r.name}", "Route received: ${r.name}")) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = e.message ?: tr("Lien invalide", "Invalid link")) }
            }
        }
    }

    // ---- Actions rapides, vélo garé, groupe ----

    fun quickAction(action: QuickAction) {
        val fix = _ui.value.fix
        // Without a position, the action is stored in pendingQuick and nothing else is done now. A
        // later call with a fix clears it.
        if (fix == null) {
            pendingQuick = action
            return
        }
        pendingQuick = null
        when (action) {
            // startLoopMode returns false only when the monthly quota is used up. quotaRefused
            // then shows the paywall or the no-free-loops error.
            QuickAction.LOOP -> if (!startLoopMode(LoopSettings(), _ui.value.profile)) quotaRefused()
            QuickAction.HOME, QuickAction.WORK -> {
                val kind = if (action == QuickAction.HOME) FavoriteKind.HOME else FavoriteKind.WORK
                val fav = container.places.favorites.value.firstOrNull { it.kind == kind }
                if (fav == null) _ui.update { it.copy(error = tr("Aucune adresse « ${kind.label} » enregistrée", "No “${kind.label}” address saved")) }
                else {
                    // Clearing the chosen start makes the route begin at the current position.
                    _ui.update { it.copy(start = null) }
                    setDestination(fav.place)
                }
            }
        }
    }

    fun parkBikeHere() {
        val fix = _ui.value.fix
        if (fix == null) {
            _ui.update { it.copy(error = tr("Position inconnue", "Unknown position")) }
            return
        }
        container.places.parkBike(fix.position)
        _ui.update { it.copy(info = tr("Vélo garé ici", "Bike parked here")) }
    }

    /**
     * Returns whether groups are configured and, as a side effect, posts an info message when they
     * are not.
     */
    fun canUseGroups(): Boolean = container.group.isConfigured().also {
        if (!it) _ui.update { s -> s.copy(info = tr("Sortie groupe indisponible", "Group ride unavailable")) }
    }

    fun createGroup() { container.group.create() }
    fun joinGroup(code: String) = container.group.join(code)
    fun leaveGroup() = container.group.leave()

    // ---- Carte ----

    fun onVisibleBoundsChanged(b: LatLngBounds) { visibleBounds = b }
    fun recenter() = _ui.update { it.copy(recenterRequest = it.recenterRequest + 1) }
    fun selectPoi(p: Poi?) = _ui.update { it.copy(selectedPoi = p) }
    fun selectHazard(h: Hazard?) = _ui.update { it.copy(selectedHazard = h) }

    fun markHazardGone(h: Hazard) {
        container.hazards.markGone(h)
        _ui.update { it.copy(selectedHazard = null, info = tr("Merci !", "Thanks!")) }
    }

    /** Lieux de la catégorie du POI le long de l'itinéraire, dans l'ordre de passage. */
    fun poisAlongRoute(poi: Poi) {
        // Does nothing when no route is selected.
        val route = selectedRoute() ?: return
        viewModelScope.launch {
            try {
                // Searches by the category label around the POI, then orders the results with
                // PoiAlongRouteComparator for the selected route. They are shown in suggestions,
                // replacing the POI card.
                val found = container.geocoder.search(poi.category.label, poi.position)
                    .sortedWith(PoiAlongRouteComparator(poi, route))
                _ui.update { it.copy(selectedPoi = null, suggestions = found) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = e.message) }
            }
        }
    }

    /** Plus de boucles gratuites : l'offre si la monétisation est active, sinon un message. */
    private fun quotaRefused() = _ui.update {
        if (Monetization.enabled) it.copy(paywall = PremiumFeature.LOOPS)
        else it.copy(error = noFreeLoops())
    }

    private fun noFreeLoops() = tr("Plus de boucles gratuites ce mois-ci", "No free loops left this month")

    fun dismissMessages() = _ui.update { it.copy(error = null, info = null) }
    fun dismissPaywall() = _ui.update { it.copy(paywall = null) }

    // ---- Météo ----

    /** Autour de l'itinéraire affiché : dangers signalés et, si activée, météo le long du tracé. */
    private fun aroundRoute(route: Route) {
        // Hazards are refreshed for every displayed route, but weather only when it is enabled in
        // settings.
        container.hazards.refreshAround(route)
        if (!container.settings.current.weatherEnabled) return
        viewModelScope.launch {
            // runCatching would also catch cancellation, so onFailure rethrows it. Other failures
            // are logged and give null weather.
            val w = runCatching { container.weather.alongRoute(route, Instant.now()) }
                .onFailure { if (it is CancellationException) throw it; DebugLog.w(TAG, "Météo indisponible : ${it.message}") }
                .getOrNull()
            // Weather is applied only if this route is still the selected one, so a late answer
            // for an earlier selection is dropped.
            if (selectedRoute() == route) _ui.update { it.copy(weather = w) }
        }
    }

    /** « Partir à quel moment ? » : départs des prochaines heures selon la pluie. */
    fun askDepartures() {
        // Requires a selected route. The options replace any earlier departures; selectRoute and
        // new computations clear them.
        val route = selectedRoute() ?: return
        viewModelScope.launch {
            try {
                val options = container.weather.departures(route, Instant.now())
                _ui.update { it.copy(departures = options) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = e.message ?: tr("Météo indisponible", "Weather unavailable")) }
            }
        }
    }

    // ---- Guidage ----

    /** Le départ passe par le dialogue batterie pour un VAE. */
    fun needsBatteryDialog(): Boolean = container.settings.current.rider.bikeType == BikeType.EBIKE

    /** Démarre le guidage sur l'itinéraire sélectionné ([batteryLevel] : niveau du VAE au départ). */
    fun startNavigation(batteryLevel: Int? = null) {
        val s = _ui.value
        val route = selectedRoute() ?: return
        val rider = container.settings.current.rider
        // A given battery level is saved in settings, and an EBikeTrip is built from the rider's
        // battery and total mass. Without a level, ebikeTrip becomes null, which makes batteryLine
        // return null.
        ebikeTrip = batteryLevel?.let {
            container.settings.update { st -> st.copy(ebikeLevel = it) }
            EBikeTrip(it, rider.batteryWh, rider.totalMassKg, route)
        }
        // Quota is consumed here for loops when the user has no premium; a refusal returns before
        // anything is started.
        if (s.loop != null && !container.premium.has(PremiumFeature.LOOPS) && !container.loopQuota.consume(route)) {
            quotaRefused()
            return
        }
        // For plain routes the start is the chosen start, then the current fix, then the route's
        // first point.
        val from = s.start?.position ?: s.fix?.position ?: route.points.first()
        // Boucles et tracés suivis (GPX, enregistrés) : suivis tels quels, rejoints si on s'en écarte.
        val track = s.importedTrack ?: if (s.loop != null) GpxTrack(tr("Boucle", "Loop"), route.points, route.elevations, false) else null
        viewModelScope.launch {
            try {
                if (track != null) {
                    val req = request(route.points.first(), route.points.last(), s.copy(via = emptyList())).copy(alternatives = false)
                    val here = s.fix?.position
                    // With a known position, RouteTracker computes a segment index for it, and
                    // alongTrack builds the guided route from there. Without a fix, guidance uses
                    // the whole route.
                    val guided = if (here != null) {
                        container.planning.alongTrack(route, here, RouteTracker(route).update(here).segmentIndex, req)
                    } else route
                    // The full track route is passed as trackRoute, alongside the guided route and
                    // the track.
                    container.navigation.start(guided, req, track, trackRoute = route)
                } else {
                    container.navigation.start(route, request(from, s.destination?.position ?: route.points.last(), s))
                }
                // The start time is recorded only after navigation.start succeeded; onArrived uses
                // it for habits.
                navStartedAt = System.currentTimeMillis()
                runNavigation()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DebugLog.e(TAG, "Démarrage du guidage échoué", e)
                _ui.update { it.copy(error = e.message ?: tr("Guidage impossible", "Navigation failed")) }
            }
        }
    }

    /** Sortie libre : enregistrement sans itinéraire. */
    fun startFreeRide() {
        // A free ride starts only from Idle; otherwise the call is ignored.
        if (navState.value !is NavState.Idle) return
        container.navigation.startFreeRide()
        runNavigation()
    }

    fun stopNavigation() {
        // The navState watcher also reaches stopRideServices when the state turns Idle; the
        // null-job guard there turns the second call into a no-op.
        container.navigation.stop()
        stopRideServices()
    }

    fun reportHazard(type: HazardType) {
        // A false result is shown as an unknown-position error.
        val ok = container.navigation.reportHazard(type)
        _ui.update {
            if (ok) it.copy(info = tr("Signalement envoyé : ${type.label}", "Reported: ${type.label}"))
            else it.copy(error = tr("Position inconnue", "Unknown position"))
        }
    }

    /** Partage de ma position en direct : le lien à envoyer, null si indisponible. */
    fun startLiveShare(): String? = container.liveShare.start(_ui.value.destination?.name)?.url
        .also { if (it == null) _ui.update { s -> s.copy(error = tr("Partage en direct indisponible", "Live sharing unavailable")) } }

    /** Ligne batterie du VAE pendant le guidage. */
    fun batteryLine(remainingMeters: Double): String? = ebikeTrip?.let {
        // The percentage is recomputed from the remaining distance on every call, and the result
        // is null without an e-bike trip.
        tr("🔋 ${it.arrivalPercentFrom(remainingMeters)} % à l'arrivée", "🔋 ${it.arrivalPercentFrom(remainingMeters)} % on arrival")
    }

    private fun speak(text: String) = voice.speak(text)

    /**
     * Cancels the previous jobs first, so a restart or resume never runs two navigation loops or
     * two fix collectors. Safety and ride alerts start with speak as their voice output.
     * navigation.run receives viewModelScope and the resumed flag.
     */
    private fun runNavigation(resumed: Boolean = false) {
        navJob?.cancel()
        rideFixJob?.cancel()
        container.safety.start(::speak)
        container.rideAlerts.start(::speak)
        navJob = viewModelScope.launch { container.navigation.run(viewModelScope, ::speak, resumed) }
        // Les positions du guidage nourrissent la détection de chute, les alertes et le groupe.
        rideFixJob = viewModelScope.launch {
            // Only Active and FreeRide states carry a fix, and other states are dropped.
            // distinctUntilChanged keeps a repeated fix from being fed twice, and each fix goes to
            // safety, alerts and group in that order.
            navState.mapNotNull { (it as? NavState.Active)?.fix ?: (it as? NavState.FreeRide)?.fix }
                .distinctUntilChanged()
                .collect { f: Fix ->
                    container.safety.onFix(f)
                    container.rideAlerts.onFix(f)
                    container.group.onFix(f)
                }
        }
    }

    private fun stopRideServices() {
        // Returns early when nothing was started. Both stopNavigation and the navState watcher
        // call here, so this guard makes safety and alerts stop only once.
        if (navJob == null && rideFixJob == null) return
        navJob?.cancel(); navJob = null
        rideFixJob?.cancel(); rideFixJob = null
        container.safety.stop()
        container.rideAlerts.stop()
    }

    /** Destination atteinte : retenue dans les habitudes (heure de départ). */
    private fun onArrived() {
        val s = _ui.value
        val dest = s.destination
        // Loops and arrivals without a destination are not recorded. When navStartedAt is 0, as
        // after a resumed session, the current time is used.
        if (dest != null && s.loop == null) container.habits.record(dest, navStartedAt.takeIf { it > 0 } ?: System.currentTimeMillis())
    }

    override fun onCleared() {
        // The voice engine is shut down when the view model is destroyed.
        voice.shutdown()
        super.onCleared()
    }

    private companion object {
        const val SEARCH_DEBOUNCE_MS = 350L

        /**
         * Locale.US forces a dot as decimal separator with five decimals, so lat 48.8566 and lon
         * 2.3522 give "48.85660, 2.35220".
         */
        fun coords(p: LatLon) = String.format(Locale.US, "%.5f, %.5f", p.lat, p.lon)
    }
}

package fr.garvolin.app.navigation

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.geocoding.PlacesStore
import fr.garvolin.app.hazards.Hazard
import fr.garvolin.app.hazards.HazardRepository
import fr.garvolin.app.hazards.HazardType
import fr.garvolin.app.hazards.RouteHazard
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.live.LiveShareRepository
import fr.garvolin.app.location.Fix
import fr.garvolin.app.location.LocationRepository
import fr.garvolin.app.rides.RideRepository
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.GpxTrack
import fr.garvolin.app.routing.Route
import fr.garvolin.app.routing.RouteRequest
import fr.garvolin.app.settings.SettingsRepository

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest

/**
 * Coordinator between the position (LocationRepository) and the guidance (RouteTracker +
 * AnnouncementPlanner). Keeps the active session: request, GPX track, progress,
 * tracker. State is exposed as a StateFlow of [NavState], observed by the UI.
 *
 * With a GPX track, navigation follows a route built along the track; the full
 * track route is kept for off-route re-joining.
 */
class NavigationController(
    private val planning: RoutePlanning,
    private val location: LocationRepository,
    private val settings: SettingsRepository,
    private val sessions: NavSessionStore,
    private val rides: RideRepository,
    private val recordRides: () -> Boolean,
    private val liveShare: LiveShareRepository,
    private val places: PlacesStore,
    private val batterySaver: Flow<Boolean>,
    private val hazards: HazardRepository,
    private val haptic: (HapticCue) -> Unit = {},
) {
    private val _state = MutableStateFlow<NavState>(NavState.Idle)
    val state: StateFlow<NavState> = _state.asStateFlow()

    private var request: RouteRequest? = null
    private var track: GpxTrack? = null
    /** Full route (GPX only). Source for off-route re-joining. */
    private var trackRoute: Route? = null
    private var trackTracker: RouteTracker? = null
    private var tracker: RouteTracker? = null
    private val planner = AnnouncementPlanner(
        imperial = { settings.current.imperialUnits },
        slopeAlerts = { settings.current.slopeAlerts },
    )
    private var lastFix: Fix? = null
    // Zero allows the first reroute immediately.
    private var lastRerouteAt = 0L
    private var lastStatsAt = 0L
    private val vibrated = mutableSetOf<Int>()

    /** Speed sampling for the efficiency pace. */
    private var paceMeter = PaceMeter()

    /** Hazards on the route (cached per route and hazard list). */
    private var routeHazards: List<RouteHazard> = emptyList()
    private var routeHazardsRoute: Route? = null
    private var routeHazardsSource: List<Hazard>? = null

    /** Hazard ids already announced in this session. */
    private val announcedHazards = mutableSetOf<String>()

    fun start(route: Route, request: RouteRequest, track: GpxTrack? = null, trackRoute: Route? = null) {
        this.request = request
        this.track = track
        this.trackRoute = trackRoute
        // A re-join follower exists only when a full track route is given.
        this.trackTracker = trackRoute?.let { RouteTracker(it) }
        tracker = RouteTracker(route)
        planner.reset()
        vibrated.clear()
        paceMeter = PaceMeter()
        announcedHazards.clear()
        hazards.refreshAround(route)
        sessions.save(NavSession.of(request, track))
        if (recordRides()) {
            rides.startRecording(
                name = track?.name ?: tr("Sortie du ${today()}", "Ride of ${today()}"),
                profile = request.profile.name,
            )
        }
        // Progress stays null until the first fix is processed.
        _state.value = NavState.Active(route, progress = null, fix = null, via = request.via)
    }

    /**
     * Free ride: record without a route. The session is saved so it can be
     * resumed later.
     */
    fun startFreeRide() {
        sessions.save(NavSession.freeRide())
        rides.startRecording(
            name = tr("Sortie libre du ${today()}", "Free ride of ${today()}"),
            profile = "FREE",
        )
        _state.value = NavState.FreeRide(fix = null, stats = rides.liveStats())
    }

    private fun today(): String =
        LocalDate.now().format(
            DateTimeFormatter.ofPattern("d MMMM", I18n.locale),
        )

    fun stop() {
        // Runs before the session is cleared and resets the meter, so a second save records
        // nothing.
        savePace()
        rides.stopRecording()
        liveShare.stop(lastFix)
        // A free ride parks the bike on stop; a routed ride parks it only on arrival.
        if (_state.value is NavState.FreeRide)
            lastFix?.let { places.parkBike(it.position) }
        sessions.clear()
        request = null
        tracker = null
        track = null
        trackRoute = null
        trackTracker = null
        _state.value = NavState.Idle
    }

    /** Is a saved session available to resume? */
    fun hasSavedSession(): Boolean = sessions.load() != null

    /** Relaunch a saved session : fresh GPS gives the origin again. */
    suspend fun resumeSaved(): Boolean {
        // An active session counts as a successful resume.
        if (_state.value !is NavState.Idle) return true // already active
        val saved = sessions.load() ?: return false
        return if (saved.freeRide) {
            try {
                startFreeRide()
                DebugLog.d(TAG, "Sortie libre reprise")
                true
            } catch (e: Exception) {
                // A session that cannot be rebuilt is abandoned.
                DebugLog.e(TAG, "Reprise de la sortie libre échouée : session abandonnée", e)
                sessions.clear()
                _state.value = NavState.Idle
                false
            }
        } else {
        // Waits up to 30 s for a first fix. On timeout the saved session is kept, so a later
        // attempt can still resume it.
        val origin = withTimeoutOrNull(30_000) { location.updates().first() }
            ?.position ?: run {
            DebugLog.w(TAG, "Reprise impossible : pas de position GPS")
            return false
        }
        // Cancellation is rethrown; any other failure abandons the saved session.
        try {
            val resumedRequest = saved.request(origin)
            val track = saved.gpxTrack()
            if (track != null) {
                val full = planning.trackRoute(track, resumedRequest)
                // Locates the origin on the full track so the guided route joins it just past the
                // segment the rider is on, as reroute does.
                val onRoute = RouteTracker(full).update(origin)
                val route = planning.alongTrack(full, origin, (onRoute.segmentIndex + 1).coerceAtMost(full.points.lastIndex), resumedRequest)
                // The full route is kept for off-route re-joining.
                start(route, resumedRequest, track, trackRoute = full)
            } else {
                // first() throws on an empty result; this is caught below and the session is
                // abandoned.
                start(planning.routes(resumedRequest).first(), resumedRequest)
            }
            DebugLog.d(TAG, "Navigation reprise")
            true
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // A session that cannot be rebuilt would fail again on every
            // relaunch: abandon it.
            DebugLog.e(TAG, "Reprise de la navigation échouée : session abandonnée", e)
            sessions.clear()
            false
        }
        }
    }

    /** Consumes the GPS stream while the session is active. */
    suspend fun run(scope: CoroutineScope, speak: (String) -> Unit, resumed: Boolean = false) {
        // The mode is read once, so start() or startFreeRide() must run before run().
        val freeRide = _state.value is NavState.FreeRide
        speak(
            when {
                resumed && freeRide -> tr("Reprise de l'enregistrement.", "Recording resumed.")
                resumed -> tr("Reprise de la navigation.", "Navigation resumed.")
                freeRide -> tr("Enregistrement démarré.", "Recording started.")
                else -> tr("C'est parti.", "Let's go.")
            },
        )
        // Battery saver slows position sampling (1 s → 3 s); the GPS stream is
        // only restarted when the saver state actually changes.
        batterySaver.distinctUntilChanged().transformLatest { saving ->
            if (saving) DebugLog.d(TAG, "Économie de batterie active")
            // transformLatest cancels the previous updates stream when the saver state flips,
            // restarting GPS sampling at the new interval.
            emitAll(location.updates(if (saving) 3_000L else 1_000L))
        }.collect { fix -> onFix(fix, scope, speak) }
    }

    private fun onFreeRideFix(fix: Fix) {
        rides.onFix(fix)
        lastFix = fix
        liveShare.onFix(fix, remainingMeters = null, remainingSeconds = null)
        val now = System.currentTimeMillis()
        val st = _state.value as? NavState.FreeRide ?: return
        // Stats are refreshed at most every 5 s. The first fix after starting always refreshes
        // because stats may be null.
        if (st.stats == null || now - lastStatsAt > 5_000L) {
            lastStatsAt = now
            _state.value = NavState.FreeRide(fix, rides.liveStats())
        } else {
            // Position-only refresh between stats updates.
            _state.value = st.copy(fix = fix)
        }
    }

    private fun onFix(fix: Fix, scope: CoroutineScope, speak: (String) -> Unit) {
        // Fixes arriving while Idle or Arrived are ignored.
        if (_state.value is NavState.FreeRide) {
            onFreeRideFix(fix)
            return
        }
        val active = _state.value as? NavState.Active ?: return
        val routeTracker = tracker ?: return

        val progress = routeTracker.update(fix.position, fix.accuracyMeters)
        // Follower on the full track route, used for off-route re-joining.
        trackTracker?.update(fix.position, fix.accuracyMeters)
        rides.onFix(fix)
        lastFix = fix
        paceMeter.onProgress(
            routeTracker.route,
            progress.distanceAlongMeters,
            fix.speedMps,
            System.currentTimeMillis(),
        )

        // Intermediate stop reached → drop it, persist the session, announce it.
        val req = request
        // Stops are consumed strictly in order: only the first remaining one is checked, within 40
        // m.
        if (req != null && req.via.isNotEmpty() &&
            GeoMath.distance(fix.position, req.via.first()) < WAYPOINT_REACHED_M
        ) {
            val updated = req.copy(via = req.via.drop(1))
            // Persisted so a resumed session does not route back to a stop already reached.
            sessions.save(NavSession.of(updated, track))
            request = updated
            DebugLog.d(TAG, "Étape atteinte, ${req.via.size - 1} restante(s)")
            speak(tr("Étape atteinte.", "Waypoint reached."))
        }

        // Arrival clears the saved session, so nothing is offered for resume afterwards.
        if (progress.arrived) {
            haptic(HapticCue.ARRIVE)
            DebugLog.d(TAG, "Arrivée")
            savePace()
            rides.stopRecording()
            // Remember where the bike is parked.
            places.parkBike(fix.position)
            liveShare.stop(fix)
            sessions.clear()
            // The final announcement is spoken before the state leaves Active.
            planner.nextAnnouncement(progress)?.let(speak)
            _state.value = NavState.Arrived(routeTracker.route)
            return
        }

        _state.value = active.copy(progress = progress, fix = fix, via = request?.via ?: emptyList())
        liveShare.onFix(fix, progress.remainingMeters, progress.remainingSeconds)

        // Hazard ahead on the route, announced when the planner has nothing to say.
        val announcement = planner.nextAnnouncement(progress)
            ?: hazardAnnouncement(routeTracker.route, progress.distanceAlongMeters)
        announcement?.let {
            DebugLog.d(TAG, "Annonce : $it")
            speak(it)
        }

        // Imminent-maneuver haptic cue, once per instruction.
        progress.nextInstruction?.let { next ->
            val due = progress.distanceToNextMeters <= HAPTIC_DISTANCE_M &&
                vibrated.add(next.pointIndex)
            val cue = if (due) HapticPatterns.cueFor(next.maneuver) else null
            if (cue != null) haptic(cue)
        }

        // Off-route re-join with cooldown.
        val now = System.currentTimeMillis()
        // The rerouting flag blocks re-entry while a computation runs, and the cooldown spaces
        // attempts. Off-route fixes at 0 s and 8 s trigger one reroute; the next is allowed after
        // 10 s.
        if (progress.offRoute && !active.rerouting && now - lastRerouteAt > REROUTE_COOLDOWN_MS) {
            lastRerouteAt = now
            haptic(HapticCue.OFF_ROUTE)
            reroute(fix, scope, speak)
        }
    }

    private fun reroute(fix: Fix, scope: CoroutineScope, speak: (String) -> Unit) {
        val req = request ?: return
        val active = _state.value as? NavState.Active ?: return
        // Cleared on failure below; on success the state is replaced by a fresh Active.
        _state.value = active.copy(rerouting = true)
        val fullTrackRoute = trackRoute
        DebugLog.d(
            TAG,
            "Hors itinéraire${if (fullTrackRoute != null) " (trace GPX)" else ""}, recalcul depuis ${fix.position.lat}, ${fix.position.lon}",
        )
        speak(
            if (fullTrackRoute != null) tr("Retour vers la trace.", "Heading back to the track.")
            else tr("Recalcul de l'itinéraire.", "Recalculating route."),
        )
        scope.launch {
            // Only the first route is used, so alternatives are not requested.
            val newRequest = req.copy(from = fix.position, alternatives = false)
            val result = runCatching {
                if (fullTrackRoute != null) {
                    // Re-join along the full route, just past the last segment
                    // followed on the track.
                    val joinIndex = ((trackTracker?.lastSegment ?: 0) + 1)
                        .coerceAtMost(fullTrackRoute.points.lastIndex)
                    planning.alongTrack(fullTrackRoute, fix.position, joinIndex, newRequest)
                } else {
                    planning.routes(newRequest).first()
                }
            }
            // If navigation was stopped or arrived while computing, the result is dropped and the
            // state is left alone.
            val current = _state.value as? NavState.Active ?: return@launch
            result.onSuccess { route ->
                request = newRequest
                tracker = RouteTracker(route)
                paceMeter.onNewRoute()
                hazards.refreshAround(route)
                planner.reset()
                _state.value = NavState.Active(route, progress = null, fix = fix, via = newRequest.via)
            }.onFailure {
                // runCatching also catches coroutine cancellation, so it is rethrown here rather
                // than being logged as a failed recalculation.
                if (it is CancellationException) throw it
                DebugLog.e(TAG, "Recalcul échoué", it)
                _state.value = current.copy(rerouting = false)
            }
        }
    }

    /**
     * Hazard on the route that just came within 200 m ahead. Each hazard is
     * announced once per session; the route cache is rebuilt when the route
     * or the hazard list changes.
     */
    private fun hazardAnnouncement(route: Route, along: Double): String? {
        val currentHazards = hazards.hazards.value
        // The cache is keyed by reference, not content: any new route object or new hazard list
        // emitted by the repository forces a rebuild, even if the contents are equal.
        if (route !== routeHazardsRoute || currentHazards !== routeHazardsSource) {
            routeHazardsRoute = route
            routeHazardsSource = currentHazards
            routeHazards = HazardRepository.onRoute(route, currentHazards)
        }
        val next = routeHazards.firstOrNull {
            val ahead = it.alongMeters - along
            ahead in 0.0..200.0 && it.hazard.id !in announcedHazards
        } ?: return null
        announcedHazards += next.hazard.id
        val ahead = next.alongMeters - along
        // Within 50 m the warning is spoken without a distance.
        val whereSpoken = if (ahead >= 50)
            "${tr(" dans ", " in ")}${AnnouncementPlanner.spokenDistance(ahead, settings.current.imperialUnits)}"
        else ""
        return tr(
            "Attention, ${next.hazard.type.spoken}$whereSpoken",
            "Caution, ${next.hazard.type.spoken}$whereSpoken",
        )
    }

    /** Hazard report at the rider's position (no-op without a fix). */
    fun reportHazard(type: HazardType): Boolean {
        // Without any fix yet, nothing is reported and false is returned.
        val at = lastFix?.position ?: return false
        hazards.report(type, at)
        return true
    }

    /** Persists the session's pace sample (called at arrival and on stop). */
    private fun savePace() {
        paceMeter.ratio()?.let {
            // Distance is passed in kilometres.
            settings.recordPace(it, paceMeter.coveredMeters / 1000)
        }
        paceMeter = PaceMeter()
    }

    private companion object {
        const val TAG = "Navigation"

        /** Pre-alert: distance to the maneuver point at which the haptic fires. */
        const val HAPTIC_DISTANCE_M = 40.0

        /** Minimum delay between two off-route recalculations. */
        const val REROUTE_COOLDOWN_MS = 10_000L

        /** An intermediate stop counts as reached below this distance (m). */
        const val WAYPOINT_REACHED_M = 40.0
    }
}

/** Un trajet guidé ou un suivi est en cours. */
val NavState.isRiding: Boolean get() = this is NavState.Active || this is NavState.FreeRide

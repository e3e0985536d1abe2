/*
 * Builds every long-lived service once, from one Android context and one application coroutine
 * scope, and exposes them as properties for screens and background services. Kotlin runs these
 * initializers top to bottom, so a property passed by value (routing into planning, rides into the
 * maintenance collector, batterySaverActive into navigation) must be declared above its user.
 * Dependencies wrapped in lambdas are read again on each call and always see the latest settings,
 * premium state or network. All network clients share one OkHttp base client, with longer read
 * timeouts derived for slow routing and downloads.
 */
package fr.garvolin.app

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import fr.garvolin.app.analytics.Analytics
import fr.garvolin.app.antitheft.AntiTheftManager
import fr.garvolin.app.debug.RemoteReporter
import fr.garvolin.app.geocoding.BanGeocoder
import fr.garvolin.app.geocoding.CompositeGeocoder
import fr.garvolin.app.geocoding.Geocoder
import fr.garvolin.app.geocoding.PhotonGeocoder
import fr.garvolin.app.geocoding.PlacesStore
import fr.garvolin.app.habits.TripHabitsStore
import fr.garvolin.app.hazards.HazardRepository
import fr.garvolin.app.live.GroupRideRepository
import fr.garvolin.app.live.LiveShareRepository
import fr.garvolin.app.location.LocationRepository
import fr.garvolin.app.navigation.Haptics
import fr.garvolin.app.navigation.NavSessionStore
import fr.garvolin.app.navigation.NavigationController
import fr.garvolin.app.navigation.RideAlerts
import fr.garvolin.app.navigation.RoutePlanning
import fr.garvolin.app.premium.BillingPremiumRepository
import fr.garvolin.app.premium.DebugPremiumOverride
import fr.garvolin.app.premium.Features
import fr.garvolin.app.premium.LoopQuotaStore
import fr.garvolin.app.premium.OfflineMapsRepository
import fr.garvolin.app.premium.OfflineRoutingData
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.premium.PremiumRepository
import fr.garvolin.app.premium.PromoStore
import fr.garvolin.app.premium.RemoteConfigClient
import fr.garvolin.app.rides.MaintenanceStore
import fr.garvolin.app.rides.RideRepository
import fr.garvolin.app.routing.BRouterEngine
import fr.garvolin.app.routing.GraphHopperEngine
import fr.garvolin.app.routing.HybridRoutingEngine
import fr.garvolin.app.routing.OfflineBRouterEngine
import fr.garvolin.app.routing.RouteShareRepository
import fr.garvolin.app.routing.RoutingEngine
import fr.garvolin.app.routing.SavedRoutesStore
import fr.garvolin.app.safety.SafetyMonitor
import fr.garvolin.app.sensors.BleSensorManager
import fr.garvolin.app.settings.BatteryMonitor
import fr.garvolin.app.settings.SettingsRepository
import fr.garvolin.app.settings.isActive
import fr.garvolin.app.strava.StravaRepository
import fr.garvolin.app.wear.WearBridge
import fr.garvolin.app.weather.WeatherRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Tiny, explicit dependency container (no DI framework): one instance, shared by every screen and service.
 */
class AppContainer(context: Context, appScope: CoroutineScope) {

    /**
     * Exists only in debug builds with a non-blank dev server URL; everyone else gets null and
     * must handle its absence.
     */
    val reporter: RemoteReporter? =
        if (BuildConfig.DEBUG && BuildConfig.DEV_SERVER_URL.isNotBlank())
            RemoteReporter(context, BuildConfig.DEV_SERVER_URL, appScope) else null

    /**
     * Base client with 10 s connect and 20 s read timeouts; newBuilder() copies share its
     * connection pool and dispatcher and change only the settings they override.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** The configured online backend: BRouter by default, GraphHopper only if the engine is "graphhopper". */
    private val onlineRouting: RoutingEngine = when (BuildConfig.ROUTING_ENGINE) {
        "graphhopper" -> GraphHopperEngine(http, BuildConfig.ROUTING_BASE_URL, BuildConfig.GRAPHHOPPER_API_KEY)
        else -> BRouterEngine(
            http.newBuilder().readTimeout(90, TimeUnit.SECONDS).build(),
            BuildConfig.BROUTER_BASE_URL,
        )
    }

    /**
     * Used only by the networkAvailable lambda below, which queries it again on every routing
     * request.
     */
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    // Offline auto-routing (premium): on-device routing with BRouter.
    val offlineRoutingData = OfflineRoutingData(
        context, http.newBuilder().readTimeout(60, TimeUnit.SECONDS).build(), appScope, BuildConfig.BROUTER_SEGMENTS_URL,
    )
    /**
     * memoryClass is the per-app heap limit in megabytes; the offline engine receives it with the
     * downloaded segment data.
     */
    val offlineRouting = OfflineBRouterEngine(
        offlineRoutingData,
        context.getSystemService(ActivityManager::class.java).memoryClass,
    )

    // Dev-only premium override — null in release builds.
    val debugPremium: DebugPremiumOverride? =
        if (BuildConfig.DEBUG) DebugPremiumOverride(context) else null

    // Feature-flag kill-switches: fetched from the backend, cached, and pre-loaded here
    // so that routing/offline/maps read the cached value at startup.
    val remoteConfig = RemoteConfigClient(context, http, BuildConfig.LIVE_SHARE_URL).also {
        // Runs inside construction, before premium, routing and offline maps are created, so they
        // see the last cached flags rather than defaults.
        Features.init(it.cached())
    }

    // Promo-code store.
    val promo = PromoStore(context, http, BuildConfig.LIVE_SHARE_URL)

    // Premium = Google Play Billing.
    val premium: PremiumRepository =
        BillingPremiumRepository(context, BuildConfig.PREMIUM_PRODUCT_ID, appScope, debugPremium, promo)

    /**
     * The single engine used by the app: combines online and offline routing; offline routing is
     * gated by Premium, and the online check requires a validated network.
     */
    val routing: RoutingEngine = HybridRoutingEngine(
        online = onlineRouting,
        offline = offlineRouting,
        offlineAllowed = { premium.has(PremiumFeature.OFFLINE_ROUTING) },
        networkAvailable = {
            val caps = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        },
    )
    /**
     * The Photon URL is built by appending "api/" to the configured base, so that base must end
     * with a slash.
     */
    val geocoder: Geocoder = CompositeGeocoder(BanGeocoder(http, BuildConfig.BAN_BASE_URL), PhotonGeocoder(http, "${BuildConfig.PHOTON_BASE_URL}api/"))
    /**
     * Its parkedBike flow also supplies the anti-theft position lambda further down.
     */
    val places = PlacesStore(context)
    val savedRoutes = SavedRoutesStore(context)
    /** Quota of loop generations. */
    val loopQuota = LoopQuotaStore(context)
    /** Trip habits. */
    val habits = TripHabitsStore(context)
    /**
     * Like live share, hazards, promo and analytics, this talks to the LIVE_SHARE_URL backend.
     */
    val routeShare = RouteShareRepository(http, BuildConfig.LIVE_SHARE_URL)
    val location = LocationRepository(context)
    /**
     * Other services read settings.current or the settings flow through lambdas and always get the
     * latest choices.
     */
    val settings = SettingsRepository(context)
    val weather = WeatherRepository(http)
    /**
     * routing is passed directly and must be declared above; the time factor and rider profile are
     * read through a bound reference and a lambda, so changes apply to the next plan without
     * rebuilding it.
     */
    val planning = RoutePlanning(routing, settings::timeFactor, { settings.current.rider })
    /** BLE sensors bound to the settings. */
    val sensors = BleSensorManager(context, settings, appScope)

    /**
     * The sensor lambda gives current readings only while at least one BLE link exists and null
     * otherwise; the active bike id is read each time it is needed.
     */
    val rides = RideRepository(
        context,
        sensors = { sensors.readings.value.takeIf { sensors.links.value.isNotEmpty() } },
        activeBikeId = { settings.current.activeBikeId },
    )
    /**
     * Also queried lazily by analytics through isWatchConnected().
     */
    val wear = WearBridge(context, appScope)
    val strava = StravaRepository(context, http, BuildConfig.STRAVA_CLIENT_ID, BuildConfig.STRAVA_CLIENT_SECRET)

    /** Maintenance reminders, checked on every new ride list (premium only). */
    val maintenance = MaintenanceStore(context).also { ms ->
        appScope.launch { rides.rides.drop(1).collect { if (premium.has(PremiumFeature.ADVANCED_STATS)) ms.checkAndNotify(it) } }
    }
    /** Live-share + group ride via the backend. */
    val liveShare = LiveShareRepository(http, BuildConfig.LIVE_SHARE_URL, appScope)
    /**
     * The trailing lambda supplies the rider name and falls back to a fixed default when the
     * setting is blank.
     */
    val group = GroupRideRepository(
        context, http, BuildConfig.LIVE_SHARE_URL, appScope,
    ) { settings.current.riderName.ifBlank { "Cycliste" } }
    /**
     * Its state flow feeds batterySaverActive together with the manual setting.
     */
    val battery = BatteryMonitor(context, appScope)
    val safety = SafetyMonitor(context, settings, appScope)
    /**
     * Combines weather with settings in the app scope.
     */
    val rideAlerts = RideAlerts(weather, settings, appScope)

    /** Community hazards. */
    val hazards = HazardRepository(http, BuildConfig.LIVE_SHARE_URL, appScope)

    /** Effective energy saving (manual choice or automatic low battery). */
    val batterySaverActive: StateFlow<Boolean> = combine(settings.settings, battery.state) { s, b ->
        s.batterySaver.isActive(b)
    }.stateIn(appScope, SharingStarted.Eagerly, settings.current.batterySaver.isActive(battery.state.value))

    /**
     * Reached by navigation only through the haptic lambda, which forwards each event to play().
     */
    val haptics = Haptics(context, settings)
    /**
     * The position lambda returns null when no parked bike is recorded.
     */
    val antiTheft = AntiTheftManager(context, settings, appScope) { places.parkedBike.value?.position }

    /**
     * Constructed after planning, rides, liveShare, places, hazards and batterySaverActive because
     * it takes them by value; recordRides always answers true.
     */
    val navigation = NavigationController(
        planning = planning,
        location = location,
        settings = settings,
        sessions = NavSessionStore(context),
        rides = rides,
        recordRides = { true },
        liveShare = liveShare,
        places = places,
        batterySaver = batterySaverActive,
        hazards = hazards,
        haptic = { haptics.play(it) },
    )

    /**
     * Receives the premium repository itself, not a single boolean, so it can check entitlement
     * whenever it needs to.
     */
    val offlineMaps = OfflineMapsRepository(
        context,
        BuildConfig.MAP_STYLE_URL,
        premium,
    )

    /**
     * Anonymous analytics, sent to the backend.
     */
    val analytics = Analytics(
        context, http, BuildConfig.LIVE_SHARE_URL,
        settings, appScope,
        watchConnected = { wear.isWatchConnected() },
    )
}

package fr.garvolin.app

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import fr.garvolin.app.navigation.NavState
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.rides.RideImpact
import fr.garvolin.app.routing.BikeType
import fr.garvolin.app.ui.home.HomeTab
import fr.garvolin.app.ui.home.OnboardingScreen
import fr.garvolin.app.ui.map.PipNavView
import fr.garvolin.app.ui.rides.RideSummaryDialog
import fr.garvolin.app.ui.safety.CrashAlertOverlay

internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke() {
        if (activity.inPip) {
            // Picture-in-picture: only the compact navigation view.
            PipNavView(activity.mapViewModel)
            return
        }

        var hasLocation by remember { mutableStateOf(activity.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) }
        // The result map holds only the permissions just asked for. Fine location can be absent
        // when it was already granted, so "|| hasLocation" keeps it true, and a later denial never
        // turns it back off.
        val permissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { grants ->
            hasLocation = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true || hasLocation
        }
        // Only permissions not yet granted are requested. When all are held, no system dialog
        // opens.
        val requestPermissions = {
            val wanted = buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                // Notification permission is requested at runtime only from Android 13 (TIRAMISU)
                // onward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }.filter { !activity.isGranted(it) }
            if (wanted.isNotEmpty()) permissionLauncher.launch(wanted.toTypedArray())
        }

        val appSettingsState = container.settings.settings.collectAsStateWithLifecycle()
        val onboardingDone = appSettingsState.value.onboardingDone
        // Keyed on onboardingDone, so this runs on first composition when onboarding is already
        // done, and again once when it flips to true.
        LaunchedEffect(onboardingDone) {
            if (appSettingsState.value.onboardingDone) requestPermissions()
        }

        if (!onboardingDone) {
            OnboardingScreen(
                rider = appSettingsState.value.rider,
                onRiderChanged = { rider -> container.settings.update { it.copy(rider = rider) } },
                onFinish = { container.settings.update { it.copy(onboardingDone = true) } },
            )
            // Returning here means the nav controller and the rest of the UI are not built until
            // onboarding is finished.
            return
        }

        val nav = rememberNavController()
        // Open the screen requested from outside the UI, if any.
        LaunchedEffect(activity.pendingScreen) {
            when (activity.pendingScreen) {
                "sos" -> {
                    nav.navigate(Screen.Sos.route)
                    // Clearing the request stops the same screen from opening again. Values other
                    // than "sos" are left in place.
                    activity.pendingScreen = null
                }
            }
        }
        val isPremium by container.premium.isPremium.collectAsStateWithLifecycle()
        val navState by container.navigation.state.collectAsStateWithLifecycle()
        val backStackEntry by nav.currentBackStackEntryAsState()
        val currentRoute = backStackEntry?.destination?.route
        // The tab bar needs both an idle navigation state and a current route that belongs to a
        // tab. Any other screen, or active guidance, hides it.
        val showTabs = navState is NavState.Idle && HomeTab.entries.any { it.route == currentRoute }

        // The feature travels as its enum name and is parsed back with valueOf on the destination
        // route.
        val openPremium = { feature: PremiumFeature? ->
            nav.navigate(if (feature == null) "premium" else "premium?feature=${feature.name}")
        }

        // Switch tabs keeping a single copy of each tab and restoring its saved state.
        fun goToTab(tab: HomeTab) {
            nav.navigate(tab.route) {
                // Popping to the start destination with saveState keeps the back stack shallow and
                // keeps each tab's state for later.
                popUpTo(nav.graph.findStartDestination().id) {
                    saveState = true
                }
                // launchSingleTop stops a second copy of a tab when it is tapped again, and
                // restoreState brings back its saved state.
                launchSingleTop = true
                restoreState = true
            }
        }

        // GPX import: pick a file, then switch to the map tab.
        val gpxPicker = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri != null) {
                // A cancelled picker gives a null uri, and nothing happens. Otherwise the import
                // starts before the switch to the map tab.
                activity.mapViewModel.importGpx(uri)
                goToTab(HomeTab.MAP)
            }
        }
        val finishedRide by container.rides.finished.collectAsStateWithLifecycle()
        finishedRide?.let { ride ->
            val rider = container.settings.current.rider
            RideSummaryDialog(
                ride = ride,
                impact = RideImpact.of(
                    ride.stats,
                    totalMassKg = rider.totalMassKg,
                    isEbike = rider.bikeType == BikeType.EBIKE,
                ),
                onDismiss = container.rides::clear,
            )
        }

        // WindowInsets(0) makes the Scaffold pad its content only for the bottom bar, not for
        // system bars.
        Scaffold(
            contentWindowInsets = WindowInsets(0),
            // The tab bar shows only on tab routes and hides during guidance.
            bottomBar = {
                if (showTabs) MainBottomBar(navController = nav, currentRoute = currentRoute)
            },
        ) { innerPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                ) {
                    androidx.navigation.compose.NavHost(
                        navController = nav,
                        startDestination = Screen.Home.route,
                    ) {
                        slideComposable(Screen.Home.route) {
                            HomeScaffold(
                                mapViewModel = activity.mapViewModel,
                                container = container,
                                isPremium = isPremium,
                                onNavigateTo = nav::navigate,
                                onOpenPremium = openPremium,
                                onPickGpx = { gpxPicker.launch(arrayOf("application/gpx+xml", "text/xml", "*/*")) },
                                hasLocationPermission = hasLocation,
                            )
                        }
                        slideComposable(Screen.Premium.route) {
                            PremiumScreen(
                                billing = container.billing,
                                onBack = nav::popBackStack,
                            )
                        }
                        slideComposable(Screen.Sos.route) {
                            SosScreen(
                                emergency = container.emergency,
                                safety = container.safety,
                                isPremium = isPremium,
                                onBack = nav::popBackStack,
                                onOpenPremium = openPremium,
                            )
                        }
                        slideComposable(
                            route = "${Screen.Premium.route}?feature={feature}",
                            arguments = listOf(
                                navArgument("feature") {
                                    type = NavType.StringType
                                    // Nullable lets the route open with no feature argument.
                                    nullable = true
                                },
                            ),
                        ) { entry ->
                            val featureName = entry.arguments?.getString("feature")
                            // An unknown or stale name gives null instead of throwing, and the
                            // screen opens with no highlighted feature.
                            val feature = featureName?.let { runCatching { PremiumFeature.valueOf(it) }.getOrNull() }
                            PremiumScreen(
                                billing = container.billing,
                                onBack = nav::popBackStack,
                                highlightedFeature = feature,
                            )
                        }
                    }
                }
        }

        // Crash alert overlay drawn over the rest of the UI.
        val crashAlert by container.safety.alert.collectAsStateWithLifecycle()
        val emergencyName by container.settings.settings.collectAsStateWithLifecycle()
        crashAlert?.let { alert ->
            CrashAlertOverlay(
                alert = alert,
                contactName = emergencyName.emergencyName,
                onDismiss = container.safety::dismiss,
            )
        }
    }
}

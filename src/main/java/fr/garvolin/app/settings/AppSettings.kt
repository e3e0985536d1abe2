package fr.garvolin.app.settings

import fr.garvolin.app.i18n.LanguageSetting
import fr.garvolin.app.poi.PoiCategory
import fr.garvolin.app.routing.RiderProfile
import kotlinx.serialization.Serializable

/** Persistent user-visible settings (onboarding state, voice, alerts). */
@Serializable
data class AppSettings(
    val onboardingDone: Boolean = false,
    val language: LanguageSetting = LanguageSetting.AUTO,
    val voiceEnabled: Boolean = true,
    val voiceVolume: Float = 1.0f,
    val voiceId: String? = null,
    val speechRate: Float = 1.0f,
    val slopeAlerts: Boolean = true,
    val rainAlerts: Boolean = true,
    val sunsetAlerts: Boolean = true,
    val imperialUnits: Boolean = false, // km/h & km default; mph & mi opt-in
    val keepScreenOn: Boolean = true,
    /** Picture-in-picture live map while navigating (user-toggleable). */
    val pipEnabled: Boolean = true,
    /** Tilt the map view along the route (pitch/bearing). */
    val navTilt: Boolean = true,
    /** Buzz the phone for active turn guidance. */
    val vibrationGuidance: Boolean = false,
    /** Gloves / touch mode. */
    val glovesMode: String = "COLD",
    /** Routing relief preference (how climbs are weighed). */
    val relief: String = "BALANCED",
    /** E-bike assist level. */
    val ebikeLevel: Int = 100,
    /** Anti-theft alarm shock sensitivity. */
    val antiTheftSensitivity: String = "MEDIUM",
    /** Seconds to disarm the alarm before it sounds after an impact. */
    val antiTheftDelayS: Int = 10,
    /** Send an SMS when the anti-theft alarm triggers. */
    val antiTheftSms: Boolean = false,
    val antiTheftSignalKNotification: Boolean = false,
    /** Battery saver mode. */
    val batterySaver: BatterySaver = BatterySaver.AUTO,
    val rider: RiderProfile = RiderProfile(),
    /** Bike fleet + the one currently in use. */
    val bikes: List<Bike> = emptyList(),
    val activeBikeId: String? = null,
    /** Estimate travel time with the rider's own measured cruise. */
    val useMeasuredPace: Boolean = true,
    /** Automatic fall detection. */
    val crashDetection: Boolean = false,
    /** Record ride history + the stats dashboard. */
    val statsEnabled: Boolean = true,
    // Emergency SOS contact.
    val riderName: String = "",
    val emergencyName: String = "",
    val emergencyPhone: String = "",
    val monthlyGoalKm: Int = 0,           // monthly distance goal in km
    /** Saved sensors. */
    val sensors: List<SavedSensor> = emptyList(),
    /** Current-weather overlay. */
    val weatherEnabled: Boolean = true,
    /** Which POI categories are drawn along the route (user-configurable). */
    val poiCategories: Set<PoiCategory> = PoiCategory.entries.filter { it.defaultOn }.toSet(),
)

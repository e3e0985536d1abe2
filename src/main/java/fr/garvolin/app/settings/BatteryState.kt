/*
 * Battery snapshot that BatteryMonitor publishes, replaced every minute.
 */
package fr.garvolin.app.settings

/**
 * Percent defaults to 100 when the level is unreadable; charging also covers full.
 */
data class BatteryState(val percent: Int, val charging: Boolean)

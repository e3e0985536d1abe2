/*
 * Package-wide constants for the map code: a log tag and a limit.
 */
package fr.garvolin.app.ui.map

internal const val TAG = "Map"
internal const val MAX_GPX_VIA = 20

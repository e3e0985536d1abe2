package fr.garvolin.app.ui.map

/**
 * LocationFixCollector passes the literal "Map" itself.
 */
internal const val TAG = "Map"
internal const val MAX_GPX_VIA = 20

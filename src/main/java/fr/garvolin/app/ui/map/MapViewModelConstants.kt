package fr.garvolin.app.ui.map

/**
 * File-private; LocationFixCollector passes the literal "Map" itself.
 */
private const val TAG = "Map"
private const val MAX_GPX_VIA = 20

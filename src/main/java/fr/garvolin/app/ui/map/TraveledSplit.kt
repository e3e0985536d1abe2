package fr.garvolin.app.ui.map

import fr.garvolin.app.routing.LatLon

/**
 * Point de coupe de la trace effectuée sur le tracé d'un segment : [snapped]
 * s'y accroche.
 */
data class TraveledSplit(val segmentIndex: Int, val snapped: LatLon)

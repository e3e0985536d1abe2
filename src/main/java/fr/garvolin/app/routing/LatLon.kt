package fr.garvolin.app.routing

data class LatLon(val lat: Double, val lon: Double)

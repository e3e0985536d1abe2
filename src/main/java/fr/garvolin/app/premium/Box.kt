package fr.garvolin.app.premium

/**
 * Boîte englobante [south,north]×[west,east].
 */
data class Box(val south: Double, val west: Double, val north: Double, val east: Double)

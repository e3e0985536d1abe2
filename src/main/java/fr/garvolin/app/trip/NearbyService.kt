package fr.garvolin.app.trip

/** A service found near a point: camp_site, hotel or railway station,
 *  with its distance from the queried point. */
data class NearbyService(
    val kind: Kind,
    val name: String,
    val distanceMeters: Double,
) {
    /**
     * Each kind carries the emoji shown beside its services.
     */
    enum class Kind(val emoji: String) {
        CAMPING("⛺"),
        HOTEL("🏨"),
        STATION("🚉"),
    }
}

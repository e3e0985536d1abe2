package fr.garvolin.app.trip

/** What is found around a stage-end point: the probable town plus the
 *  nearby accommodation/transport services. */
data class StageEnd(
    val town: String?,
    val services: List<NearbyService>,
)

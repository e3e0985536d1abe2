package fr.garvolin.app.premium

/** Un segment de données de routage. */
data class RoutingSegment(
    val name: String,
    val sizeBytes: Long,
    val progress: Float? = null,   // null = aucune progression en cours
    val error: String? = null
) {
    /**
     * Ready only with no progress under way and no error set.
     */
    val ready: Boolean get() = progress == null && error == null
}

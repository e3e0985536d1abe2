package fr.garvolin.app.premium

/** Une zone téléchargée pour la navigation hors ligne. */
data class OfflineArea(
    val id: Long,
    val name: String,
    val progress: Float,
    val complete: Boolean,
    val sizeBytes: Long,
    val error: String? = null,
)

package fr.garvolin.app.geocoding

/** Erreur de géocodage avec libellé humain. */
class GeocodingException(message: String, cause: Throwable? = null) : Exception(message, cause)

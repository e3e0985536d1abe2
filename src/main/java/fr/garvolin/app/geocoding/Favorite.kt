package fr.garvolin.app.geocoding

/** Lieu favori et son type. */
data class Favorite(val kind: FavoriteKind, val place: Place)

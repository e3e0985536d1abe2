package fr.garvolin.app.settings

import fr.garvolin.app.routing.RiderProfile
import kotlinx.serialization.Serializable

// ─── Multi-vélos ───────────────────────────────────────────────────────

/**
 * Un vélo du garage : un identifiant, un nom, un profil de cycliste et un
 * profil d'itinéraire par défaut.
 */
@Serializable
data class Bike(
    val id: String,
    val name: String,
    val rider: RiderProfile,
    /** Profil d'itinéraire par défaut de ce vélo. */
    val defaultProfile: String = "CYCLEWAY",
)

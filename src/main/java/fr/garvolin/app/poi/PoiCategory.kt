package fr.garvolin.app.poi

import fr.garvolin.app.i18n.tr
import kotlinx.serialization.Serializable

/**
 * Catégories de POI « utiles au vélo ». Chacune agrège une ou plusieurs valeurs
 * `amenity` / `shop` d'OpenStreetMap, avec un libellé, une icône et une couleur.
 *
 * Activées par défaut : eau, vélo, toilettes.
 */
@Serializable
enum class PoiCategory(
    val label: String,
    val emoji: String,
    val color: String,
    /** Valeurs `amenity`/`shop` OSM regroupées dans cette catégorie. */
    val subclasses: List<String>,
    /** true = catégorie activée par défaut. */
    val defaultOn: Boolean,
    ) {
    /**
     * Serialized by entry name, so renaming an entry changes stored values. Declaration order also
     * settles ofSubclass lookups.
     */
    WATER(
        tr("Eau", "Water"), "\uD83D\uDCA7", "#1E88E5",
        listOf(
            "drinking_water", // `amenity=drinking_water` : robinet / fontaine d'eau potable
            "water_point",    // `amenity=water_point` : point de recharge en eau
        ),
        defaultOn = true,
    ),
    /**
     * Amenity and shop values share one list. The lookup matches the bare value and ignores which
     * OSM key it came from.
     */
    REPAIR(
        tr("Vélociste", "Bike shop"), "\uD83D\uDD27", "#E08A00",
        listOf(
            "bicycle",                 // `shop=bicycle` : vélociste (vente/réparation)
            "bicycle_repair_station",  // `amenity=` : atelier libre-service avec outils
            "compressed_air",          // `amenity=` : borne de gonflage
        ),
        defaultOn = true,
        ),
    TOILETS(
        tr("Toilettes", "Toilets"), "\uD83D\uDEBB", "#7E57C2",
        listOf(
            "toilets", // `amenity=toilets` : sanitaires publics
        ),
        defaultOn = true,
    ),
    PARKING(
        tr("Parking vélo", "Bike parking"), "\uD83C\uDD7F\uFE0F", "#455A64",
        listOf(
            "bicycle_parking", // `amenity=` : arceaux / abris à vélos
        ),
        defaultOn = false,
    ),
    CHARGING(
        tr("Recharge", "Charging"), "\u26A1", "#2E7D32",
        listOf(
            "charging_station", // `amenity=` : borne de recharge
        ),
        defaultOn = false,
    ),
    /**
     * Labels are evaluated once, when the enum initializes, unlike the AreaSize.label getter.
     */
    CAFE(
        tr("Café", "Café"), "\u2615", "#6D4C41",
        listOf(
            "cafe",      // `amenity=cafe` : café
            "ice_cream", // `amenity=` : glacier
        ),
        defaultOn = false,
    ),
    BAKERY(
        tr("Boulangerie", "Bakery"), "\uD83E\uDD50", "#C77800",
        listOf(
            "bakery", // `shop=bakery` : boulangerie
        ),
        defaultOn = false,
    ),
    FOOD(
        tr("Restauration", "Food"), "\uD83C\uDF7D\uFE0F", "#C62828",
        listOf(
            "restaurant", // `amenity=restaurant` : restaurant
            "fast_food",  // `amenity=fast_food` : restauration rapide
        ),
        defaultOn = false,
    ),
    SHOP(
        tr("Ravitaillement", "Groceries"), "\uD83D\uDED2", "#00838F",
        listOf(
            "supermarket",  // `shop=supermarket` : supermarché
            "convenience",  // `shop=convenience` : supérette / épicerie de dépannage
        ),
        defaultOn = false,
    );

    /**
     * Returns the first category in declaration order, so a value listed twice resolves to the
     * earlier one. Null or unknown values give null.
     */
    companion object {
        /** Catégorie portant une sous-classe OSM donnée (ex. `drinking_water`). */
        fun ofSubclass(subclass: String?): PoiCategory? = entries.firstOrNull { subclass in it.subclasses }
    }
}

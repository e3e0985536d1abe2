/*
 * Lists the premium features as enum constants, each with an emoji, a title and a description.
 * Titles and descriptions are given as French and English pairs through tr. Because they are
 * constructor arguments, they are evaluated once, when the enum class is first initialized.
 * PremiumRepository.has passes a constant to Features.unlocked to decide access, and
 * OfflineMapsRepository.download checks OFFLINE_MAPS before creating a region.
 */
package fr.garvolin.app.premium

import fr.garvolin.app.i18n.tr

/**
 * Fonctionnalités de GarvoLin Premium, chacune avec un emoji, un titre et une
 * description.
 */
enum class PremiumFeature(
    val emoji: String,
    val title: String,
    val description: String,
) {
    OFFLINE_ROUTING(
        "📴",
        tr("Itinéraires hors ligne", "Offline routing"),
        tr(
            "Calcul d'itinéraire et recalcul sur le téléphone, même sans réseau.",
            "Route planning and rerouting on your phone, even without signal.",
        ),
    ),
    /**
     * This constant is the one OfflineMapsRepository.download checks before it creates a region.
     */
    OFFLINE_MAPS(
        "🗺️",
        tr("Cartes hors ligne", "Offline maps"),
        tr(
            "Téléchargez vos régions : carte et guidage partout, sans données mobiles.",
            "Download your regions: maps and guidance anywhere, without mobile data.",
        ),
    ),
    /**
     * The description embeds Features.freeLoops. Its value is read when the enum is initialized,
     * so a later change would not show in this text.
     */
    LOOPS(
        "🔁",
        tr("Boucles illimitées", "Unlimited loops"),
        tr(
            "« Une boucle gravel de 40 km depuis ici », sans limite " +
                "(${Features.freeLoops} par mois en version gratuite).",
            "“A 40 km gravel loop from here”, without limits " +
                "(${Features.freeLoops} a month in the free version).",
        ),
    ),
    DETAILED_WEATHER(
        "🌦️",
        tr("Météo détaillée", "Detailed weather"),
        tr(
            "Prévisions heure par heure sur votre trajet : vent, pluie, température.",
            "Hour-by-hour forecast along your route: wind, rain, temperature.",
        ),
    ),
    ADVANCED_STATS(
        "📈",
        tr("Statistiques avancées et entretien", "Advanced stats and maintenance"),
        tr(
            "Bilan de l'année, records, objectif mensuel, usure des pièces et rappels d'entretien, plusieurs vélos.",
            "Yearly summary, records, monthly goal, part wear and maintenance reminders, several bikes.",
        ),
    ),
    TRIP_PLANNER(
        "🧳",
        tr("Voyage en étapes", "Multi-day trips"),
        tr(
            "Un long parcours découpé en étapes, avec campings, hôtels et gares en fin de journée, tout disponible hors ligne.",
            "A long route split into daily stages, with campsites, hotels and stations at the end of each day, all available offline.",
        ),
    ),
    SHARE_LINK(
        "🔗",
        tr("Partage par lien", "Link sharing"),
        tr(
            "Un lien web vers vos itinéraires : carte, GPX et ouverture dans GarvoLin, même pour un ami sans l'appli.",
            "A web link to your routes: map, GPX and opening in GarvoLin, even for a friend without the app.",
        ),
    ),
    SENSORS(
        "❤️",
        tr("Capteurs Bluetooth", "Bluetooth sensors"),
        tr(
            "Cardio, cadence et puissance affichés en direct et enregistrés.",
            "Heart rate, cadence and power shown live and recorded.",
        ),
    ),
    /**
     * Declaration order is the order returned by entries and values(), so a list built from them
     * shows LIVE_SHARING last.
     */
    LIVE_SHARING(
        "📍",
        tr("Partage en direct", "Live sharing"),
        tr(
            "Un proche suit votre position pendant la sortie, par un simple lien.",
            "Someone close can follow your ride with a simple link.",
        ),
    ),
}

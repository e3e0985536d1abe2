package fr.garvolin.app.i18n

import java.util.Locale

/**
 * Language state. The chosen language is resolved by [init]; `AUTO`
 * follows the system language.
 */
object I18n {
    /**
     * Volatile so a language set by init or force is seen by threads calling tr.
     */
    @Volatile
    var lang: Lang = Lang.FR
        private set

    val locale: Locale get() = lang.locale

    /** Resolves the UI language from the user's setting. */
    fun init(setting: LanguageSetting, system: Locale = Locale.getDefault()) {
        lang = when (setting) {
            LanguageSetting.FR -> Lang.FR
            LanguageSetting.EN -> Lang.EN
            // Any system language other than French falls back to English.
            LanguageSetting.AUTO -> if (system.language == "fr") Lang.FR else Lang.EN
        }
    }

    /** Overrides the UI language. */
    fun force(l: Lang) {
        lang = l
    }
}

/** Returns [fr] or [en] according to the active language. */
fun tr(fr: String, en: String): String = if (I18n.lang == Lang.FR) fr else en

/** Texte de [key] dans la langue active, [args] insérés dans l'ordre (format de String.format). */
fun t(key: String, vararg args: Any): String =
    TEXTS.getValue(key).let { (fr, en) -> String.format(I18n.locale, tr(fr, en), *args) }

/** Textes par clé : français, anglais. */
private val TEXTS = mapOf(
    "page.rides" to ("Mes sorties" to "My rides"),
    "ride.start_text" to ("🚴 Démarrer une sortie libre" to "🚴 Start a free ride"),
    "maintenance.title" to ("🔧 Entretien" to "🔧 Maintenance"),
    "maintenance.unlimited" to ("Pas de limite fixée" to "No limit set"),
    "maintenance.status" to ("%d km sur %d km prévus" to "%d km of %d km planned"),
    "maintenance.add" to ("Suivre une pièce" to "Track a part"),
    "ride.list" to ("Historique" to "History"),
    "ride.empty" to ("Aucune sortie pour l'instant." to "No rides yet."),
)

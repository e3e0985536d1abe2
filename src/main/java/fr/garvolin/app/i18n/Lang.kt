package fr.garvolin.app.i18n

import java.util.Locale

/** Languages supported by the app. */
enum class Lang(val code: String, val locale: Locale) {
    /**
     * Locales carry a region: FR formats as France, EN as United Kingdom.
     */
    FR("fr", Locale.FRANCE),
    EN("en", Locale.UK),
}

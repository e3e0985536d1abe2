package fr.garvolin.app.i18n

/** User preference: follow the system, or force a language. */
enum class LanguageSetting { AUTO, FR, EN }

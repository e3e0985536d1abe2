package fr.garvolin.app.rides

import fr.garvolin.app.i18n.I18n
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/** A monthly badge: the month and its challenge. */
data class Badge(val month: YearMonth, val challenge: Challenge) {
    /**
     * The month abbreviation follows I18n.locale, so the label changes with the app language.
     */
    val monthLabel: String get() = month.format(DateTimeFormatter.ofPattern("MMM yyyy", I18n.locale))
}

package fr.garvolin.app.widget

/** Actions rapides du widget d'accueil, transmises à MainActivity par l'action de l'intent. */
enum class QuickAction(val action: String) {
    HOME("fr.garvolin.app.QUICK_HOME"),
    LOOP("fr.garvolin.app.QUICK_LOOP"),
    WORK("fr.garvolin.app.QUICK_WORK"),
    ;

    companion object {
        /** L'action rapide portée par [action], ou null pour toute autre action. */
        fun of(action: String?): QuickAction? = entries.firstOrNull { it.action == action }
    }
}

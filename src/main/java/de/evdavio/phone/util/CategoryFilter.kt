package de.evdavio.phone.util

/**
 * Special-Kategorien fuer das Filter-UI. Sie werden als Sentinel-Strings
 * dargestellt, damit sie neben echten Kategorienamen verwendet werden koennen.
 */
object CategoryFilter {
    /** Keine Filterung - alle Kategorien. */
    val ALL: String? = null

    /** "Favoriten" */
    const val FAVORITES = "__favorites__"

    /** "Zuletzt geschaut" */
    const val RECENT = "__recent__"

    /** "Neu hinzugefuegt" */
    const val NEW = "__new__"

    /**
     * ALL is null rather than a sentinel string, so isSpecial(null) is false.
     */
    fun isSpecial(value: String?): Boolean =
        value == FAVORITES || value == RECENT || value == NEW

    /** Anzeige-Label fuer eine (eventuell special) Kategorie. */
    fun label(value: String?): String = when (value) {
        // null stands for ALL. Names that are not sentinels are shown unchanged.
        null -> "Alle"
        FAVORITES -> "Favoriten"
        RECENT -> "Zuletzt geschaut"
        NEW -> "Neu hinzugefuegt"
        else -> value
    }
}

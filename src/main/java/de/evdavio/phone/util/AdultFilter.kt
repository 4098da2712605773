package de.evdavio.phone.util

/**
 * Schluesselwoerter, die (ohne Beachtung der Gross-/Kleinschreibung) in einem
 * Kategorienamen eine Adult-Kategorie kennzeichnen.
 */
private val ADULT_PATTERNS = listOf("adult", "xxx", "porn", "erotik", "18+", "fsk18", "for adults")

/**
 * Case-insensitive substring match, so "Erotik HD" becomes "erotik hd" and matches "erotik". Null
 * or blank names never count as adult.
 */
fun isAdultCategory(cat: String?): Boolean {
    if (cat.isNullOrBlank()) return false
    val lower = cat.lowercase()
    return ADULT_PATTERNS.any { lower.contains(it) }
}

fun sortCategoriesAdultLast(cats: List<String>): List<String> {
    val (adults, regular) = cats.partition { isAdultCategory(it) }
    // partition keeps the input order within each group, so only adult entries move to the end.
    return regular + adults
}

/** Filtert Items heraus, deren Kategorie als Adult-Kategorie erkannt wird. */
inline fun <T> filterOutAdult(items: List<T>, getCategory: (T) -> String?): List<T> =
    items.filterNot { isAdultCategory(getCategory(it)) }

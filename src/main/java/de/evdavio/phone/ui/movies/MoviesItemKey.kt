package de.evdavio.phone.ui.movies

/** Composition-Hilfstyp: dispatcht eine `key`-Lambda auf das Item an Position [items]`[index]`. */
internal class MoviesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException; key must never return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

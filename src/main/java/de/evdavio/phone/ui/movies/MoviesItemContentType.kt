package de.evdavio.phone.ui.movies

/** Composition-Hilfstyp: dispatcht `contentType` auf das Item an Position [items]`[index]`. */
internal class MoviesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * A null result is allowed here, unlike in MoviesItemKey; the index must be valid.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

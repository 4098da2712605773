/*
 * Maps a grid index to the content type of items[index] via contentType.
 */
package de.evdavio.phone.ui.series

internal class SeriesGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

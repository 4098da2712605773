/*
 * Maps a grid index to the key of items[index] via key.
 */
package de.evdavio.phone.ui.series

internal class SeriesGridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

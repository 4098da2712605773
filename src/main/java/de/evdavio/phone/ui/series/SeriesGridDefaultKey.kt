/*
 * A key function that returns null for every item it gets.
 */
package de.evdavio.phone.ui.series

internal object SeriesGridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

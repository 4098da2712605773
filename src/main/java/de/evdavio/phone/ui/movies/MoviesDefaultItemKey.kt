/*
 * Item key function that returns null for any input.
 */
package de.evdavio.phone.ui.movies

internal object MoviesDefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}

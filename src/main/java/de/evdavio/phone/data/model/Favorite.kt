/*
 * Plain value marking one item of a given FavoriteType as a favorite.
 */
package de.evdavio.phone.data.model

data class Favorite(
    val id: Long,
    val type: FavoriteType,
    val itemId: Long,
    val createdAt: Long
)

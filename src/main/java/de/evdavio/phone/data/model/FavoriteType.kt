/*
 * Enumerates the three kinds of item a Favorite can point to.
 */
package de.evdavio.phone.data.model

enum class FavoriteType { CHANNEL, MOVIE, SERIES }

/*
 * The kinds of item a WatchEntry's type can name: channel, movie or episode.
 */
package de.evdavio.phone.data.model

enum class WatchType { CHANNEL, MOVIE, EPISODE }

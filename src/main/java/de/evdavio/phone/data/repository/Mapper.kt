/*
 * Converts entity rows from the db package into the domain model types, copying each field under
 * the same name. Enum-typed fields are held in entities as strings and are turned back with
 * valueOf. Only WatchEntry gets a mapper in both directions.
 */
package de.evdavio.phone.data.repository

import de.evdavio.phone.data.db.ChannelEntity
import de.evdavio.phone.data.db.EpisodeEntity
import de.evdavio.phone.data.db.FavoriteEntity
import de.evdavio.phone.data.db.PlaylistEntity
import de.evdavio.phone.data.db.SeriesEntity
import de.evdavio.phone.data.db.VodItemEntity
import de.evdavio.phone.data.db.WatchEntity
import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.Episode
import de.evdavio.phone.data.model.Favorite
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType

/**
 * Copies the stored Xtream credentials into the domain playlist unchanged.
 */
fun PlaylistEntity.toDomain() = Playlist(
    id = id,
    name = name,
    xtreamUrl = xtreamUrl,
    xtreamUsername = xtreamUsername,
    xtreamPassword = xtreamPassword,
    expiresAt = expiresAt,
    lastSyncAt = lastSyncAt,
)

fun ChannelEntity.toDomain() = Channel(
    id = id,
    playlistId = playlistId,
    externalId = externalId,
    name = name,
    category = category,
    logoUrl = logoUrl,
    streamUrl = streamUrl,
    position = position,
)

fun VodItemEntity.toDomain() = VodItem(
    id = id,
    playlistId = playlistId,
    externalId = externalId,
    name = name,
    category = category,
    posterUrl = posterUrl,
    streamUrl = streamUrl,
    rating = rating,
    year = year,
    plot = plot,
)

fun SeriesEntity.toDomain() = SeriesItem(
    id = id,
    playlistId = playlistId,
    externalId = externalId,
    name = name,
    category = category,
    posterUrl = posterUrl,
    rating = rating,
    year = year,
    plot = plot,
)

fun EpisodeEntity.toDomain() = Episode(
    id = id,
    seriesId = seriesId,
    externalId = externalId,
    season = season,
    episode = episode,
    title = title,
    streamUrl = streamUrl,
    plot = plot,
    durationSec = durationSec,
)

/**
 * valueOf is case-sensitive and throws IllegalArgumentException when the stored string names no
 * WatchType constant, so a row written under a renamed constant fails to load.
 */
fun WatchEntity.toDomain() = WatchEntry(
    id = id,
    type = WatchType.valueOf(type),
    itemId = itemId,
    seriesId = seriesId,
    watchedAt = watchedAt,
    progressSec = progressSec,
    durationSec = durationSec,
    completed = completed,
)

fun WatchEntry.toEntity() = WatchEntity(
    id = id,
    type = type.name,
    itemId = itemId,
    seriesId = seriesId,
    watchedAt = watchedAt,
    progressSec = progressSec,
    durationSec = durationSec,
    completed = completed,
)

/**
 * FavoriteType.valueOf follows the same rule: an unknown or differently cased string throws
 * IllegalArgumentException.
 */
fun FavoriteEntity.toDomain() = Favorite(
    id = id,
    type = FavoriteType.valueOf(type),
    itemId = itemId,
    createdAt = createdAt,
)

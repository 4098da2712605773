/*
 * Room database holding playlists, channels, favorites, watch records, VOD items, series and
 * episodes, with one DAO accessor per area; create opens it from the file checktv.db.
 */
package de.evdavio.phone.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Root database. */
@Database(
    entities = [
        PlaylistEntity::class,
        ChannelEntity::class, FavoriteEntity::class, WatchEntity::class,
        VodItemEntity::class, SeriesEntity::class, EpisodeEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class CheckTvDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao
    abstract fun channelDao(): ChannelDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun watchDao(): WatchDao
    abstract fun vodDao(): VodDao
    abstract fun seriesDao(): SeriesDao
    abstract fun episodeDao(): EpisodeDao

    companion object {
        /**
         * Uses the application context so no Activity is retained, and each call builds a separate
         * instance. A version bump without migrations drops and recreates every table, favorites
         * included.
         */
        fun create(context: Context): CheckTvDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                CheckTvDatabase::class.java,
                "checktv.db",
            )
                // Rebuild on schema change rather than migrate.
                .fallbackToDestructiveMigration()
                .build()
    }
}

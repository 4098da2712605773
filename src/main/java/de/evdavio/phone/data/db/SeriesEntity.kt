/*
 * Room entity for the series table. The unique index allows one row per external id in each
 * playlist, and the DAO's REPLACE upsert relies on it.
 */
package de.evdavio.phone.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "series",
    indices = [Index(value = ["playlistId", "externalId"], unique = true)],
)
data class SeriesEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val posterUrl: String?,
    val rating: Double?,
    val year: Int?,
    val plot: String?,
    val createdAt: Long = System.currentTimeMillis(),
)

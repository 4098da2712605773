/*
 * Room row for one series episode, linked to its series by the indexed seriesId and to the
 * provider by externalId, with season and episode numbers for ordering.
 */
package de.evdavio.phone.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "episodes",
    indices = [Index("seriesId")],
)
data class EpisodeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val seriesId: Long,
    val externalId: String,        // provider episode id
    val season: Int,
    val episode: Int,
    val title: String,
    val streamUrl: String,
    val plot: String?,
    val durationSec: Int?,
)

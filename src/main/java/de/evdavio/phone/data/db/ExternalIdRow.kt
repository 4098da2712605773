package de.evdavio.phone.data.db

/** Projection: provider id -> existing row id. */
data class ExternalIdRow(
    val externalId: String,
    val id: Long,
)

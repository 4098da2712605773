/*
 * Deserialized short EPG response; a missing epg_listings field decodes to an empty list.
 */
package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable

@Serializable
data class XtreamShortEpg(
    val epg_listings: List<XtreamEpgListing> = emptyList(),
)

package com.drasalio.hitserdiy.data

import com.squareup.moshi.Json

/**
 * One playlist entry. The track may arrive as "item" or as "track";
 * playableTrack prefers "item" and yields null for local files.
 */
data class PlaylistTrackItem(
    val item: Track? = null,
    val track: Track? = null,
    @Json(name = "is_local") val isLocal: Boolean = false,
) {
    val playableTrack: Track?
        get() = when {
            // Checked first, so a local entry yields null even when a track is present.
            isLocal -> null
            item != null -> item
            else -> track
        }
}

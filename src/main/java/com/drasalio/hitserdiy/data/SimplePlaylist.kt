package com.drasalio.hitserdiy.data

/**
 * One playlist summary.
 *
 * The embedded tracks block may come as `items` or as `tracks`; both shapes
 * are accepted and itemCount prefers `items`.
 */
data class SimplePlaylist(
    val id: String = "",
    val name: String = "",
    val images: List<SpotifyImage>? = null,
    val owner: Owner? = null,
    val items: TracksRef? = null,
    val tracks: TracksRef? = null,
) {
    /**
     * items wins when both are set; gives 0 when neither arrives.
     */
    val itemCount: Int
        get() = items?.total ?: tracks?.total ?: 0
}

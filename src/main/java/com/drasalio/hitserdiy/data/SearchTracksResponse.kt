package com.drasalio.hitserdiy.data

/** Search response envelope (only the tracks field). */
data class SearchTracksResponse(
    val tracks: Paging<Track> = Paging(),
)

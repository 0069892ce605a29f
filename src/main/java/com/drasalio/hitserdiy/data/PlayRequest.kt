package com.drasalio.hitserdiy.data

/** Request body listing the track URIs to play. */
data class PlayRequest(
    val uris: List<String>,
)

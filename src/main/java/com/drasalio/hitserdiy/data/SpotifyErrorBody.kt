package com.drasalio.hitserdiy.data

/** Spotify Web API error body: `{ "error": { "status": Int, "message": String, ... } }`. */
data class SpotifyErrorBody(
    val status: Int? = null,
    val message: String? = null,
    val reason: String? = null,
)

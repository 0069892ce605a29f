/*
 * Image entry from Spotify JSON; url defaults to empty when absent.
 */
package com.drasalio.hitserdiy.data

data class SpotifyImage(
    val url: String = "",
)

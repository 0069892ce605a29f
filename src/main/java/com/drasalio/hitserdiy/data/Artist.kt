/*
 * Artist as parsed from Spotify JSON; name defaults to empty when the field is missing.
 */
package com.drasalio.hitserdiy.data

data class Artist(
    val name: String = "",
)

/*
 * Wraps the top-level error object, which stays null when absent.
 */
package com.drasalio.hitserdiy.data

data class SpotifyErrorEnvelope(
    val error: SpotifyErrorBody? = null,
)

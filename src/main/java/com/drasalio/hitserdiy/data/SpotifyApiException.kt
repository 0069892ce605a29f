/*
 * Exception that pairs a numeric status with its message text.
 */
package com.drasalio.hitserdiy.data

class SpotifyApiException(
    val status: Int,
    message: String,
) : Exception(message)

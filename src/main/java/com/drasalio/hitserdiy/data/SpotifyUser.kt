package com.drasalio.hitserdiy.data

import com.squareup.moshi.Json

/** The signed-in account (`GET /v1/me`). */
data class SpotifyUser(
    val id: String = "",
    @Json(name = "display_name") val displayName: String? = null,
    val product: String? = null,
    val country: String? = null,
)

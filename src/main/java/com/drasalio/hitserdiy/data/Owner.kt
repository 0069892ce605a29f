/*
 * Playlist owner read from JSON; display_name maps to displayName, both nullable.
 */
package com.drasalio.hitserdiy.data

import com.squareup.moshi.Json

data class Owner(
    val id: String? = null,
    @Json(name = "display_name") val displayName: String? = null,
)

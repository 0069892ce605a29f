package com.drasalio.hitserdiy.data

import com.squareup.moshi.Json

/**
 * Moshi maps the JSON key is_local to isLocal; other keys match property names.
 */
data class Track(
    val id: String? = null,
    val uri: String? = null,
    val name: String = "",
    val type: String? = null,
    val artists: List<Artist> = emptyList(),
    val album: Album? = null,
    @Json(name = "is_local") val isLocal: Boolean = false,
)

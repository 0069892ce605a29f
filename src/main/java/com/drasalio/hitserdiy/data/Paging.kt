package com.drasalio.hitserdiy.data

/** Generic Spotify Web API paging envelope. */
data class Paging<T>(
    val items: List<T> = emptyList(),
    val next: String? = null,
    val total: Int = 0,
    val offset: Int = 0,
    val limit: Int = 0,
)

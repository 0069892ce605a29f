package com.drasalio.hitserdiy.data

import com.squareup.moshi.Json

/** release_date is "YYYY", "YYYY-MM" or "YYYY-MM-DD". */
data class Album(
    @Json(name = "release_date") val releaseDate: String? = null,
)

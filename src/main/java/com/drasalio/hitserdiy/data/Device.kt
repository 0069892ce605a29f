package com.drasalio.hitserdiy.data

import com.squareup.moshi.Json

/** A Spotify Connect device that can play. */
data class Device(
    val id: String? = null,
    val name: String = "",
    val type: String? = null,
    @Json(name = "is_active") val isActive: Boolean = false,
)

/** Envelope of `GET /v1/me/player/devices`. */
data class DevicesResponse(
    val devices: List<Device> = emptyList(),
)

package com.drasalio.hitserdiy.data

/** One printed card: the QR code carries [trackId], the back shows artist, year and title. */
data class Card(
    val trackId: String,
    val artist: String,
    val title: String,
    val year: String,
)

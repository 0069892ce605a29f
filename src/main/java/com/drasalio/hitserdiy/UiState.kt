/*
 * Holds every value the screens render as one immutable snapshot, grouped into login, playlist,
 * card generation, playback and diagnostics fields. Its defaults give the logged-out starting
 * state. Three derived getters compute from the stored fields on each read: premium status, cards
 * per page, and the required scopes that the stored grant lacks.
 */
package com.drasalio.hitserdiy

import com.drasalio.hitserdiy.data.Card
import com.drasalio.hitserdiy.data.Device
import com.drasalio.hitserdiy.data.SimplePlaylist
import com.drasalio.hitserdiy.data.SpotifyUser
import com.drasalio.hitserdiy.pdf.CardPdfGenerator

/**
 * Immutable UI state.
 */
data class UiState(
    val screen: Screen = Screen.LOGIN,
    val loggedIn: Boolean = false,
    val user: SpotifyUser? = null,
    val loading: Boolean = false,
    val message: String? = null,

    // Playlists
    val playlists: List<SimplePlaylist> = emptyList(),
    val selectedPlaylist: SimplePlaylist? = null,

    // Generation
    val cards: List<Card> = emptyList(),
    val columns: Int = 3,
    val rows: Int = 4,
    val cardShape: CardPdfGenerator.CardShape = CardPdfGenerator.CardShape.ROUNDED,
    val generating: Boolean = false,
    val pdfPath: String? = null,

    // Playback
    val devices: List<Device> = emptyList(),
    val selectedDeviceId: String? = null,
    val nowPlayingId: String? = null,
    val revealedCard: Card? = null,
    val playbackBusy: Boolean = false,
    val paused: Boolean = false,

    // Connection diagnostics
    val diagnosed: Boolean = false,
    val product: String? = null,
    val country: String? = null,
    val grantedScopes: String? = null,
    val deviceCount: Int? = null
) {
    /**
     * Exact, case-sensitive match. It is false while product is still null, before diagnostics
     * load.
     */
    val isPremium: Boolean get() = product == "premium"
    /**
     * Cards per page come from the grid size; the default 3 columns and 4 rows give 12.
     */
    val cardsPerPage: Int get() = columns * rows

    /** Spotify permission scopes this app needs but the stored login still lacks. */
    val missingScopes: List<String>
        get() {
            // A null grant yields an empty set, so every required scope then counts as missing.
            // Scopes are split on single spaces, so "user-read-private playlist-read-private"
            // gives two entries.
            val granted = grantedScopes?.split(" ")?.toSet().orEmpty()
            return REQUIRED_SCOPES.filterNot { it in granted }
        }

    companion object {
        /**
         * The order of this list sets the order of missingScopes.
         */
        val REQUIRED_SCOPES = listOf(
            "playlist-read-private", "playlist-read-collaborative", "user-read-private",
            "user-read-playback-state", "user-modify-playback-state"
        )
    }
}

/*
 * Keeps the whole UI state in one immutable UiState behind a MutableStateFlow and changes it only
 * through copy-based updates, so the screens observe a single read-only stream. Login goes from
 * the auth code exchange to the HOME screen and then to a diagnostics load. The card-making path
 * lists playlists, loads the cards of the chosen one and writes a PDF on the IO dispatcher. The
 * play path loads devices, turns a scanned QR text into a track ID and plays, pauses, resumes or
 * reveals it. Each network call runs in viewModelScope, raises a busy flag that its finally block
 * clears, and reports failures through message.
 */
package com.drasalio.hitserdiy

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drasalio.hitserdiy.auth.SpotifyAuthManager
import com.drasalio.hitserdiy.data.SimplePlaylist
import com.drasalio.hitserdiy.data.SpotifyRepository
import com.drasalio.hitserdiy.pdf.CardPdfGenerator
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Haelt den gesamten App-Zustand und steuert das Erstellen wie das Spielen der
 * Hitster-Karten.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be a HitsterApp; with any other Application class,
     * constructing this ViewModel throws ClassCastException.
     */
    private val container = (app as HitsterApp).container
    private val authManager: SpotifyAuthManager = container.authManager
    private val repository: SpotifyRepository = container.repository

    /**
     * Only this class writes the mutable flow. update applies each lambda to the latest value and
     * retries if the value changed concurrently, so parallel coroutines don't overwrite each
     * other's fields.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        // Bereits angemeldet -> direkt zum Startbildschirm.
        if (authManager.isLoggedIn) {
            // When a session is already stored, the login screen is skipped and diagnostics load
            // at once.
            _state.update { it.copy(loggedIn = true, screen = Screen.HOME) }
            loadDiagnostics()
        }
    }

    // ----- Anmeldung -----

    fun authorizeUri(): Uri = authManager.buildAuthorizeUri()

    /**
     * The loading flag is cleared in finally whether the exchange succeeds or fails. Diagnostics
     * start only after a successful exchange.
     */
    fun onAuthCode(code: String) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null) }
            try {
                authManager.exchangeCode(code)
                _state.update { it.copy(loggedIn = true, screen = Screen.HOME) }
                loadDiagnostics()
            } catch (e: Exception) {
                _state.update { it.copy(message = "Anmeldung fehlgeschlagen: ${e.message}") }
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun onAuthError(error: String) {
        _state.update { it.copy(message = "Spotify-Anmeldung abgebrochen: $error") }
    }

    /** Laedt Konto, Scopes und Geraeteanzahl zur Diagnose. */
    fun loadDiagnostics() {
        viewModelScope.launch {
            // Scopes are read before the try block, so they are stored even when the user request
            // fails.
            val scopes = authManager.grantedScopes()
            try {
                val user = repository.currentUser()
                // A failing device request does not fail the diagnosis; deviceCount is then null,
                // meaning unknown.
                val deviceCount = runCatching { repository.devices().size }.getOrNull()
                _state.update {
                    it.copy(
                        user = user,
                        product = user.product,
                        country = user.country,
                        grantedScopes = scopes,
                        deviceCount = deviceCount,
                        diagnosed = true,
                    )
                }
            } catch (e: Exception) {
                // diagnosed is set here as well, so the UI knows the check has finished even
                // though user data is missing.
                _state.update {
                    it.copy(
                        message = "Diagnose: ${e.message}",
                        grantedScopes = scopes,
                        diagnosed = true,
                    )
                }
            }
        }
    }

    // ----- Navigation -----

    fun navigate(screen: Screen) = _state.update { it.copy(screen = screen) }

    fun openPlaylists() {
        _state.update { it.copy(screen = Screen.PLAYLISTS) }
        // The list is fetched again every time the playlist screen opens.
        loadPlaylists()
    }

    // ----- Playlists & PDF erstellen -----

    fun loadPlaylists() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null) }
            try {
                val playlists = repository.allPlaylists()
                _state.update { it.copy(playlists = playlists) }
            } catch (e: Exception) {
                _state.update { it.copy(message = "Playlists konnten nicht geladen werden: ${e.message}") }
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    /** Auswahl bestaetigen und die Titel dafuer laden. */
    fun selectPlaylist(playlist: SimplePlaylist) {
        // Cards and pdfPath are cleared, so the previous playlist's cards or PDF never show while
        // the new titles load.
        _state.update {
            it.copy(
                selectedPlaylist = playlist,
                screen = Screen.GENERATE,
                cards = emptyList(),
                pdfPath = null,
            )
        }
        loadCards(playlist.id)
    }

    private fun loadCards(playlistId: String) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null) }
            try {
                val cards = repository.cardsForPlaylist(playlistId)
                // A load for a playlist that is no longer selected writes nothing.
                _state.update { if (it.selectedPlaylist?.id == playlistId) it.copy(cards = cards) else it }
            } catch (e: Exception) {
                _state.update { it.copy(message = "Titel konnten nicht geladen werden: ${e.message}") }
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Values are clamped rather than rejected: columns 0 becomes 1 and 9 becomes 5. Rows allow 1
     * to 6.
     */
    fun setColumns(value: Int) = _state.update { it.copy(columns = value.coerceIn(1, 5)) }
    fun setRows(value: Int) = _state.update { it.copy(rows = value.coerceIn(1, 6)) }
    fun setCardShape(value: CardPdfGenerator.CardShape) = _state.update { it.copy(cardShape = value) }

    /** Erzeugt das Druck-PDF im App-Speicher. */
    fun generatePdf() {
        // The state is captured once when the user taps, so the PDF uses the cards and layout of
        // that moment even if the state changes while the file is written.
        val snapshot = _state.value
        // With no playlist selected, the call returns without any message.
        val playlist = snapshot.selectedPlaylist ?: return
        if (snapshot.cards.isEmpty()) {
            _state.update { it.copy(message = "Keine abspielbaren Titel in dieser Playlist.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(generating = true, message = null) }
            try {
                // Exceptions thrown on the IO dispatcher inside writePdf come back here and land
                // in the catch block.
                val path = writePdf(playlist.name, snapshot)
                _state.update { it.copy(pdfPath = path, message = "PDF erstellt: ${snapshot.cards.size} Karten.") }
            } catch (e: Exception) {
                _state.update { it.copy(message = "PDF-Erstellung fehlgeschlagen: ${e.message}") }
            } finally {
                _state.update { it.copy(generating = false) }
            }
        }
    }

    private suspend fun writePdf(playlistName: String, snapshot: UiState): String =
        withContext(Dispatchers.IO) {
            // The cards folder sits in the app-specific external files directory. mkdirs is called
            // every time and does nothing when the folder already exists.
            val dir = File(getApplication<Application>().getExternalFilesDir(null), "cards").apply { mkdirs() }
            // Every character other than an ASCII letter, a digit, '-' or '_' becomes '_', so
            // "Best of 80s!" becomes "Best_of_80s_". take(40) caps the length. Because replaced
            // characters are not blank, the "playlist" fallback applies only to an empty name.
            val safeName = playlistName.replace(Regex("[^A-Za-z0-9-_]"), "_").take(40).ifBlank { "playlist" }
            // The file name depends only on the playlist name, so regenerating overwrites the
            // earlier PDF, and two playlists whose names map to the same text share one file.
            val file = File(dir, "hitster_$safeName.pdf")
            // use closes the stream even when generation throws, leaving the file handle released.
            FileOutputStream(file).use { out ->
                CardPdfGenerator.generate(
                    cards = snapshot.cards,
                    playlistName = playlistName,
                    out = out,
                    options = CardPdfGenerator.Options(
                        columns = snapshot.columns,
                        rows = snapshot.rows,
                        cardShape = snapshot.cardShape,
                    ),
                )
            }
            file.absolutePath
        }

    // ----- Karten abspielen (QR scannen -> passenden Song abspielen) -----

    fun openPlay() {
        // Entering play mode drops any earlier track, revealed answer and pause state before
        // devices load.
        _state.update { it.copy(screen = Screen.PLAY, nowPlayingId = null, revealedCard = null, paused = false) }
        loadDevices()
    }

    fun loadDevices() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null) }
            try {
                val devices = repository.devices()
                // An active device is preferred, then the first listed one; an empty list yields
                // null.
                val active = devices.firstOrNull { it.isActive } ?: devices.firstOrNull()
                _state.update {
                    // A device the user already picked is kept; the default only fills an empty
                    // selection.
                    it.copy(devices = devices, selectedDeviceId = it.selectedDeviceId ?: active?.id)
                }
            } catch (e: Exception) {
                _state.update { it.copy(message = "Geraete konnten nicht geladen werden: ${e.message}") }
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun selectDevice(id: String?) = _state.update { it.copy(selectedDeviceId = id) }

    /** Gescannter QR-Code: Track-ID extrahieren und direkt abspielen. */
    fun onScanned(raw: String) {
        val trackId = extractTrackId(raw)
        if (trackId == null) {
            _state.update { it.copy(message = "QR-Code nicht erkannt.") }
            return
        }
        // The previous answer is cleared so it is not shown next to the new song.
        _state.update { it.copy(nowPlayingId = trackId, revealedCard = null, paused = false) }
        play(trackId)
    }

    private fun play(trackId: String) {
        viewModelScope.launch {
            _state.update { it.copy(playbackBusy = true, message = null) }
            try {
                // The device ID is read when the request is sent, not when the code was scanned.
                repository.play("spotify:track:$trackId", _state.value.selectedDeviceId)
                _state.update { it.copy(paused = false) }
            } catch (e: Exception) {
                // A failed start marks playback as paused so the UI can offer resume. The
                // exception text is preferred over the fixed fallback.
                _state.update { it.copy(message = e.message ?: "Wiedergabe fehlgeschlagen.", paused = true) }
            } finally {
                _state.update { it.copy(playbackBusy = false) }
            }
        }
    }

    fun resume() {
        viewModelScope.launch {
            _state.update { it.copy(playbackBusy = true, message = null) }
            try {
                repository.resume(_state.value.selectedDeviceId)
                _state.update { it.copy(paused = false) }
            } catch (e: Exception) {
                _state.update { it.copy(message = e.message ?: "Wiedergabe fehlgeschlagen.", paused = true) }
            } finally {
                _state.update { it.copy(playbackBusy = false) }
            }
        }
    }

    fun pause() {
        viewModelScope.launch {
            _state.update { it.copy(playbackBusy = true, message = null) }
            try {
                repository.pause(_state.value.selectedDeviceId)
                _state.update { it.copy(paused = true) }
            } catch (e: Exception) {
                // A failed pause leaves paused unchanged, since the playback state is not known.
                _state.update { it.copy(message = e.message ?: "Pause fehlgeschlagen.") }
            } finally {
                _state.update { it.copy(playbackBusy = false) }
            }
        }
    }

    fun reveal() {
        // Without a scanned track there is nothing to reveal, so the call returns.
        val trackId = _state.value.nowPlayingId ?: return
        viewModelScope.launch {
            _state.update { it.copy(playbackBusy = true) }
            try {
                val card = repository.cardForTrack(trackId)
                // If another code was scanned while the lookup ran, the old result is discarded.
                _state.update { if (it.nowPlayingId == trackId) it.copy(revealedCard = card) else it }
            } catch (e: Exception) {
                _state.update { it.copy(message = "Aufloesen fehlgeschlagen: ${e.message}") }
            } finally {
                _state.update { it.copy(playbackBusy = false) }
            }
        }
    }

    /**
     * Returns the play screen to waiting for a scan without touching the device selection.
     */
    fun scanAgain() = _state.update { it.copy(nowPlayingId = null, revealedCard = null, paused = false) }

    fun logout() {
        authManager.logout()
        // The state is replaced whole rather than updated, so playlists, cards, devices and the
        // selection from the old session are all dropped.
        _state.value = UiState(loggedIn = false, screen = Screen.LOGIN)
    }

    fun clearMessage() = _state.update { it.copy(message = null) }

    /** Akzeptiert URI, Deeplink oder rohe Track-ID und liefert die Track-ID. */
    private fun extractTrackId(raw: String): String? {
        val input = raw.trim()
        return when {
            // For "spotify:track:abc?si=x" the result is "abc". A URI with nothing after the
            // prefix gives null.
            input.startsWith("spotify:track:") -> input.removePrefix("spotify:track:").substringBefore('?').ifBlank { null }
            input.contains("open.spotify.com/track/") ->
                input.substringAfter("track/").substringBefore('?').substringBefore('/').ifBlank { null }
            // matches needs the whole trimmed input to be exactly 22 letters or digits; anything
            // longer, shorter or with other characters returns null.
            input.matches(Regex("[A-Za-z0-9]{22}")) -> input
            else -> null
        }
    }
}

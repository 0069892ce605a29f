/*
 * Robolectric tests that drive AppViewModel directly against SpotifyStandIn, with no UI. Each test
 * starts through FreshStart, signs in by passing the code from the authorize URL's redirect to
 * onAuthCode, and waits until diagnosis is done. settled runs view model calls, then spins the
 * main looper until no busy flag is set, so the assertions read the state after the work. The
 * tests cover playlist paging, card building, player error messages, token refresh, the PDF file
 * and the repository's next-track call.
 */
package com.drasalio.hitserdiy

import androidx.test.core.app.ApplicationProvider
import com.drasalio.hitserdiy.auth.TokenStore
import com.drasalio.hitserdiy.data.Card
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SpotifyStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<HitsterApp>()
    private lateinit var vm: AppViewModel

    @get:Rule
    val fresh = FreshStart()

    @Before
    fun signIn() {
        vm = AppViewModel(app)
        signIn(vm.authorizeUri().toString())
        await { vm.state.value.diagnosed }
    }

    private fun signIn(authorizeUrl: String) = settled { onAuthCode(redirectFor(authorizeUrl).getQueryParameter("code")!!) }

    /**
     * Returns once loading, generating and playbackBusy are all false; await checks first, so an
     * action that never sets them returns at once.
     */
    private fun settled(action: AppViewModel.() -> Unit): UiState {
        vm.action()
        await { vm.state.value.run { !loading && !generating && !playbackBusy } }
        return vm.state.value
    }

    @Test
    fun playlistsSpanningPagesArriveOnceEach() {
        val playlists = settled { loadPlaylists() }.playlists
        assertEquals(listOf("Klassiker", "Party", "Leer", "Roadtrip", "Ruhig"), playlists.map { it.name })
        assertEquals(5, playlists[0].itemCount)
    }

    @Test
    fun cardsSkipLocalFilesAndDuplicatesAndTakeTheOriginalYear() {
        val playlists = settled { loadPlaylists() }.playlists
        vm.selectPlaylist(playlists[0])
        vm.selectPlaylist(playlists[2])
        val quiet = System.currentTimeMillis() + 500
        await { System.currentTimeMillis() > quiet }
        assertEquals("Leer" to emptyList<Card>(), vm.state.value.run { selectedPlaylist?.name to cards })

        val playlist = playlists[0]
        // Five playlist items give three cards, in playlist order.
        assertEquals(
            listOf(
                Card("StandInTrack0000000001", "Die Wellen", "Sommerregen", "1975"),
                Card("StandInTrack0000000002", "Neon Kollektiv", "Nachtzug", "1982"),
                Card("StandInTrack0000000004", "Marta Blau, Die Wellen", "Leuchtturm", "1999"),
            ),
            settled { selectPlaylist(playlist) }.cards,
        )
    }

    @Test
    fun playerErrorsBecomeTheRepositoryMessages() {
        // Each call selects a device, scans a track id and returns the resulting message, or empty
        // when there is none.
        fun played(trackId: String = "StandInTrack0000000001", device: String? = "phone") =
            settled { selectDevice(device); onScanned(trackId) }.message.orEmpty()

        assertTrue(played(device = "gone").startsWith("Kein aktives Spotify-Gerät"))
        assertEquals("Zugriff verweigert (403): Player command failed: Restriction violated.", played(device = "tv"))
        assertEquals("Spotify-Fehler 400: Invalid track uri: spotify:track:StandInTrack0000000099",
            played("StandInTrack0000000099"))
        SpotifyStandIn.user["product"] = "free"
        assertTrue(played().startsWith("Spotify Premium erforderlich"))
        // Overwrites only the access token and keeps expiresAt, so no refresh runs and the
        // replaced token is sent.
        TokenStore(app).accessToken = "revoked"
        assertEquals("Sitzung abgelaufen – bitte abmelden und neu anmelden.", played())
        // Signs in again requesting only user-read-private, so the following player call lacks
        // scope.
        val narrow = vm.authorizeUri().toString().toHttpUrl().newBuilder().setQueryParameter("scope", "user-read-private")
        signIn(narrow.build().toString())
        assertTrue(played().startsWith("Fehlende Berechtigung: „Insufficient client scope“"))
    }

    @Test
    fun expiredTokenIsRefreshedAndFailedExchangeStaysOnLogin() {
        val store = TokenStore(app)
        val expired = store.accessToken
        // expiresAt 0 makes validAccessToken refresh before the playlist requests.
        store.expiresAt = 0
        assertEquals(5, settled { loadPlaylists() }.playlists.size)
        assertNotEquals(expired, store.accessToken)

        vm.logout()
        // Stores a verifier first; otherwise exchangeCode would throw about the missing verifier
        // instead of reaching HTTP 400.
        vm.authorizeUri()
        val state = settled { onAuthCode("not-a-code") }
        assertEquals(Screen.LOGIN, state.screen)
        assertTrue(state.message!!.startsWith("Anmeldung fehlgeschlagen: HTTP 400"))
    }

    @Test
    fun pdfHasFrontAndBackPagePerBatch() {
        val playlists = settled { loadPlaylists() }.playlists
        // 2 columns by 1 row give 2 cards per page, so 3 cards need 2 batches; with a front and a
        // back page each, the PDF has 4 pages.
        settled { selectPlaylist(playlists[0]); setColumns(2); setRows(1) }
        val pdf = File(settled { generatePdf() }.pdfPath!!)
        assertEquals(File(app.getExternalFilesDir(null), "cards/hitster_Klassiker.pdf"), pdf)
        assertEquals("PDF erstellt: 3 Karten.", vm.state.value.message)
        // ISO-8859-1 maps every byte to one char, so the PDF's text operators can be searched in
        // the raw file.
        val text = pdf.readText(Charsets.ISO_8859_1)
        assertEquals(4, Regex("/Type /Page ").findAll(text).count())
        assertTrue("(1982) Tj" in text && "(Nachtzug) Tj" in text)

        assertEquals("Keine abspielbaren Titel in dieser Playlist.",
            settled { selectPlaylist(playlists[2]); generatePdf() }.message)
    }

    @Test
    fun nextTrackMovesThePlayerOn() = runBlocking {
        app.container.repository.play("spotify:track:StandInTrack0000000005", "kitchen")
        assertEquals("spotify:track:StandInTrack0000000005", SpotifyStandIn.playing)
        app.container.repository.nextTrack(null)
        assertEquals(null, SpotifyStandIn.playing)
        assertTrue(SpotifyStandIn.paused)
    }
}

package com.drasalio.hitserdiy.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * High-level Spotify Web-API access. All calls are suspending and convert HTTP errors into a
 * [SpotifyApiException] with a human-readable German message.
 *
 * Playback control in particular is special-cased into precise, actionable messages: the Web API
 * reports the real reason (no active device / not a Premium account) through the error body, so
 * the user sees *why* playback did not start and what to do about it.
 */
class SpotifyRepository(
    private val service: SpotifyService,
    moshi: Moshi,
) {

    private val errorAdapter: JsonAdapter<SpotifyErrorEnvelope> = moshi.adapter(SpotifyErrorEnvelope::class.java)
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Cache for the original release year of each track, keyed by `artist|title`.
     * Re-releases otherwise report the re-release date, which would put the hitster card on the
     * wrong spot of the timeline.
     */
    private val originalYearCache = mutableMapOf<String, String?>()

    suspend fun currentUser(): SpotifyUser = call { service.me() }

    suspend fun allPlaylists(): List<SimplePlaylist> = call {
        val result = mutableListOf<SimplePlaylist>()
        var offset = 0
        var page = service.playlists(limit = PAGE_SIZE, offset = offset)
        while (true) {
            result += page.items
            // An empty page also ends the loop, so the loop stops even if the reported total is
            // larger than what actually arrives.
            if (page.next == null || page.items.isEmpty()) break
            offset += page.items.size
            // With 120 playlists and pages of 50, requests go to offsets 0, 50 and 100, then stop
            // because 150 >= 120.
            if (offset >= page.total) break
            page = service.playlists(limit = PAGE_SIZE, offset = offset)
        }
        result
    }

    /** Fetches every (playable) track of a playlist and converts it to a [Card]. */
    suspend fun cardsForPlaylist(playlistId: String): List<Card> = call {
        val cards = LinkedHashMap<String, Card>() // de-duplicate by track id, keep order
        var offset = 0
        while (true) {
            val page = service.playlistItems(playlistId, limit = PAGE_SIZE, offset = offset)
            page.items.forEach { playlistItem ->
                val track = playlistItem.playableTrack ?: return@forEach
                // putIfAbsent keeps a track's first position when it appears more than once in the
                // playlist.
                track.toCardOrNull(originalYearFor(track))?.let { cards.putIfAbsent(it.trackId, it) }
            }
            if (page.next == null || page.items.isEmpty()) break
            offset += page.items.size
            if (offset >= page.total) break
        }
        cards.values.toList()
    }

    /** Loads a single track and converts it to a [Card]. */
    suspend fun cardForTrack(trackId: String): Card? = call {
        val track = service.track(trackId)
        track.toCardOrNull(originalYearFor(track))
    }

    /**
     * The original release year of a track: Spotify is searched for the same artist + title and
     * the earliest release year among the matches of the same recording is taken. If nothing
     * usable is found, the track's own release year is used. Results are cached.
     */
    private suspend fun originalYearFor(track: Track): String? {
        val title = track.baseTitle()
        // Tracks without a named artist skip the search and the cache, and use their own release
        // year.
        val artist = track.artists.firstOrNull()?.name?.takeIf { it.isNotBlank() }
            ?: return track.releaseYear()
        val key = "${artist.searchKey()}|${title.searchKey()}"
        // A cached null is not returned here, so a track whose year resolved to null is searched
        // again on every call.
        originalYearCache[key]?.let { return it }

        val fallback = track.releaseYear() // cheap estimate, already in hand
        // Any failure of the search, HTTP errors included, falls back to the track's own year, so
        // one bad lookup does not abort loading a whole playlist. Cancellation is passed on.
        val resolved = runCatching {
            val query = "track:${title.asSpotifySearchTerm()} artist:${artist.asSpotifySearchTerm()}"
            val page = service.searchTracks(query, limit = 20)
            page.tracks.items
                .asSequence()
                .filter { it.matchesSameRecording(track) } // keep only the same recording
                .mapNotNull { it.releaseYear()?.toIntOrNull() }
                .minOrNull()
                ?.toString()
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: fallback

        originalYearCache[key] = resolved
        return resolved
    }

    suspend fun devices(): List<Device> = call { service.devices().devices }

    suspend fun play(uri: String, deviceId: String?) {
        ensure(service.play(deviceId, PlayRequest(listOf(uri))))
    }

    suspend fun resume(deviceId: String?) {
        // The empty JSON object names no tracks, so playback continues with what is already
        // loaded.
        ensure(service.resume(deviceId, emptyJsonBody()))
    }

    suspend fun pause(deviceId: String?) {
        ensure(service.pause(deviceId))
    }

    suspend fun nextTrack(deviceId: String?) {
        ensure(service.next(deviceId))
    }

    // -- internals -------------------------------------------------------------------------------

    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (e: HttpException) {
        throw toApiException(e.code(), e.response()?.errorBody())
    }

    /**
     * The playback endpoints return a Response instead of throwing, so errors are checked here
     * rather than in call.
     */
    private fun ensure(response: Response<Unit>) {
        if (!response.isSuccessful) throw toApiException(response.code(), response.errorBody())
    }

    private fun emptyJsonBody(): RequestBody = "{}".toRequestBody(jsonMediaType)

    /** Maps a non-successful Spotify response (code + raw error body) to a user-facing exception. */
    private fun toApiException(code: Int, errorBody: ResponseBody?): SpotifyApiException {
        // If the body cannot be read or parsed, the envelope is null and only the status code
        // shapes the message.
        val envelope = runCatching { errorBody?.string() }.getOrNull()?.let { raw ->
            runCatching { errorAdapter.fromJson(raw) }.getOrNull()
        }
        val reason = envelope?.error?.reason
        val apiMessage = envelope?.error?.message
        return SpotifyApiException(code, friendlyMessage(code, reason, apiMessage))
    }

    private fun friendlyMessage(code: Int, reason: String?, apiMessage: String?): String = when {
        // A 404 always counts as "no active device", whatever reason is given.
        reason == "NO_ACTIVE_DEVICE" || code == 404 ->
            "Kein aktives Spotify-Gerät. Öffne die Spotify-App, spiele kurz einen Song ab (dann pausieren) " +
                "und tippe hier auf „Aktualisieren“."

        reason == "PREMIUM_REQUIRED" ->
            "Spotify Premium erforderlich, um Songs abzuspielen bzw. die Wiedergabe zu steuern."

        // This case must stay above the plain 403 case, or scope errors would get the generic
        // text.
        code == 403 && apiMessage?.contains("scope", ignoreCase = true) == true ->
            "Fehlende Berechtigung: „$apiMessage“. Bitte in der App abmelden und neu anmelden " +
                "und im Spotify-Dialog alle Freigaben zulassen."

        code == 403 ->
            "Zugriff verweigert (403): ${apiMessage ?: reason ?: "unbekannter Grund"}."

        code == 401 ->
            "Sitzung abgelaufen – bitte abmelden und neu anmelden."

        else -> "Spotify-Fehler $code${apiMessage?.let { ": $it" }.orEmpty()}"
    }

    private companion object {
        const val PAGE_SIZE = 50
    }
}

/*
 * Retrofit interface for the Spotify Web API, with paths resolved against the client's base URL.
 * Data calls return parsed bodies and throw on error statuses. The player calls return
 * Response<Unit>, so callers read the status code themselves.
 */
package com.drasalio.hitserdiy.data

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** The Spotify Web API calls the app makes. The player calls return the bare response. */
interface SpotifyService {
    @GET("v1/me")
    suspend fun me(): SpotifyUser

    @GET("v1/me/playlists")
    suspend fun playlists(@Query("limit") limit: Int, @Query("offset") offset: Int): Paging<SimplePlaylist>

    @GET("v1/playlists/{id}/items")
    suspend fun playlistItems(
        @Path("id") playlistId: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Paging<PlaylistTrackItem>

    @GET("v1/tracks/{id}")
    suspend fun track(@Path("id") trackId: String): Track

    /**
     * The fixed type=track stays in the query, and q and limit are appended to it.
     */
    @GET("v1/search?type=track")
    suspend fun searchTracks(@Query("q") query: String, @Query("limit") limit: Int): SearchTracksResponse

    @GET("v1/me/player/devices")
    suspend fun devices(): DevicesResponse

    /**
     * A null deviceId leaves the device_id parameter out of the request.
     */
    @PUT("v1/me/player/play")
    suspend fun play(@Query("device_id") deviceId: String?, @Body body: PlayRequest): Response<Unit>

    /**
     * Same endpoint as play, but it takes a raw RequestBody, so the caller chooses the JSON sent.
     */
    @PUT("v1/me/player/play")
    suspend fun resume(@Query("device_id") deviceId: String?, @Body body: RequestBody): Response<Unit>

    @PUT("v1/me/player/pause")
    suspend fun pause(@Query("device_id") deviceId: String?): Response<Unit>

    @POST("v1/me/player/next")
    suspend fun next(@Query("device_id") deviceId: String?): Response<Unit>
}

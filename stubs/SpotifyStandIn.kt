/*
 * Stands in for Spotify's Web API and accounts service, which can't be reached here: a small working
 * replacement on the loopback address of BuildConfig.SPOTIFY_API_BASE, serving the calls the app makes
 * from its own data (spotify-data.json). Sign-in is a plain stand-in: /authorize grants at once.
 */
package stubs

import com.drasalio.hitserdiy.BuildConfig
import com.squareup.moshi.Moshi
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

@Suppress("UNCHECKED_CAST")
object SpotifyStandIn : Dispatcher() {
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private var server: MockWebServer? = null

    private class Token(val scope: String, val expiresAt: Long)
    private class Grant(val challenge: String, val scope: String)

    private val codes = mutableMapOf<String, Grant>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, String>()

    /** The account; a test may change its product. */
    lateinit var user: MutableMap<String, Any?>
    private lateinit var data: Map<String, Any?>
    private lateinit var devices: List<MutableMap<String, Any?>>
    private lateinit var tracks: Map<String, Map<String, Any?>>

    /** The player: the track URIs it was given, the one it is at, and whether it is paused. */
    private var queue = listOf<String>()
    private var position = 0
    var paused = true
        private set
    val playing: String? get() = queue.getOrNull(position)

    /** Starts on the port of the app's API URL, or, when running, starts over from the data file. */
    @Synchronized
    fun start() {
        data = json.fromJson(File("stubs/spotify-data.json").readText()) as Map<String, Any?>
        user = data["user"] as MutableMap<String, Any?>
        devices = data["devices"] as List<MutableMap<String, Any?>>
        tracks = data["tracks"] as Map<String, Map<String, Any?>>
        listOf(codes, accessTokens, refreshTokens).forEach { it.clear() }
        queue = emptyList()
        paused = true
        if (server == null) {
            val url = BuildConfig.SPOTIFY_API_BASE.toHttpUrl()
            server = MockWebServer().apply {
                dispatcher = this@SpotifyStandIn
                start(InetAddress.getByName(url.host), url.port)
            }
        }
    }

    private fun setting(name: String) = (data[name] as Double).toInt()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/authorize" -> authorize(url)
            "/api/token" -> token(("http://form/?" + request.body.readUtf8()).toHttpUrl())
            else -> api(request, url)
        }
    }

    private fun authorize(url: HttpUrl): MockResponse {
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(url.queryParameter("code_challenge").orEmpty(), url.queryParameter("scope").orEmpty())
        // The state query parameter is not carried into the redirect, while Spotify's accounts
        // service returns it alongside the code.
        return MockResponse().setResponseCode(302).addHeader("Location", "${url.queryParameter("redirect_uri")}?code=$code")
    }

    private fun token(form: HttpUrl): MockResponse {
        val scope: String
        var refresh: String? = null
        if (form.queryParameter("grant_type") == "refresh_token") {
            scope = refreshTokens[form.queryParameter("refresh_token")] ?: return invalidGrant("Invalid refresh token")
        } else {
            // client_id and redirect_uri go unchecked here, whereas Spotify's accounts service
            // rejects a code exchange whose redirect_uri differs from the one sent to authorize.
            val grant = codes.remove(form.queryParameter("code")) ?: return invalidGrant("Invalid authorization code")
            val verifier = form.queryParameter("code_verifier").orEmpty().toByteArray()
            val challenge = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier))
            if (challenge != grant.challenge) return invalidGrant("code_verifier was incorrect")
            scope = grant.scope
            refresh = UUID.randomUUID().toString().also { refreshTokens[it] = scope }
        }
        val access = UUID.randomUUID().toString()
        accessTokens[access] = Token(scope, System.currentTimeMillis() + setting("tokenSeconds") * 1000L)
        return ok(mapOf("access_token" to access, "token_type" to "Bearer", "scope" to scope,
            "expires_in" to setting("tokenSeconds"), "refresh_token" to refresh))
    }

    private fun invalidGrant(description: String) =
        respond(400, mapOf("error" to "invalid_grant", "error_description" to description))

    private fun api(request: RecordedRequest, url: HttpUrl): MockResponse {
        val token = accessTokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]
            ?: return error(401, "Invalid access token")
        if (token.expiresAt <= System.currentTimeMillis()) return error(401, "The access token expired")
        val path = url.pathSegments
        return when {
            path == listOf("v1", "me") -> ok(user)
            path == listOf("v1", "me", "playlists") -> ok(page((data["playlists"] as List<Map<String, Any?>>).map {
                mapOf("id" to it["id"], "name" to it["name"], "owner" to user, "items" to mapOf("total" to (it["items"] as List<*>).size))
            }, url))
            path.size == 4 && path[1] == "playlists" && path[3] == "items" -> {
                val playlist = (data["playlists"] as List<Map<String, Any?>>).firstOrNull { it["id"] == path[2] }
                    ?: return error(404, "Resource not found")
                ok(page((playlist["items"] as List<Any?>).map { item ->
                    if (item is String) mapOf("item" to track(item), "is_local" to false)
                    else mapOf("item" to mapOf("id" to null, "name" to (item as Map<*, *>)["name"], "is_local" to true), "is_local" to true)
                }, url))
            }
            path.size == 3 && path[1] == "tracks" ->
                if (path[2] in tracks) ok(track(path[2])) else error(404, "Resource not found")
            path == listOf("v1", "search") -> ok(mapOf("tracks" to page(search(url.queryParameter("q").orEmpty()), url)))
            path == listOf("v1", "me", "player", "devices") ->
                if ("user-read-playback-state" in token.scope.split(" ")) ok(mapOf("devices" to devices))
                else error(403, "Insufficient client scope")
            path.take(3) == listOf("v1", "me", "player") && path.size == 4 ->
                player(path[3], url.queryParameter("device_id"), request.body.readUtf8(), token.scope)
            else -> error(404, "Service not found")
        }
    }

    /** Tracks whose name and artists hold the `track:"…"` and `artist:"…"` terms of [query]. */
    private fun search(query: String): List<Map<String, Any?>> {
        // Only field:"value" terms are read, so free keywords and other fields are ignored, unlike
        // Spotify search, which also matches plain keywords.
        val terms = Regex("""(\w+):"([^"]*)"""").findAll(query).associate { it.groupValues[1] to it.groupValues[2] }
        return tracks.keys.map(::track).filter { track ->
            track["name"].toString().contains(terms["track"].orEmpty(), ignoreCase = true) &&
                (track["artists"] as List<Map<String, Any?>>).any {
                    it["name"].toString().contains(terms["artist"].orEmpty(), ignoreCase = true)
                }
        }
    }

    private fun player(action: String, deviceId: String?, body: String, scope: String): MockResponse {
        if ("user-modify-playback-state" !in scope.split(" ")) return error(403, "Insufficient client scope")
        if (user["product"] != "premium") return error(403, "Player command failed: Premium required", "PREMIUM_REQUIRED")
        val device = devices.firstOrNull { if (deviceId == null) it["is_active"] == true else it["id"] == deviceId }
            ?: return error(404, "Player command failed: No active device found", "NO_ACTIVE_DEVICE")
        if (device["is_restricted"] == true) return error(403, "Player command failed: Restriction violated", "UNKNOWN")
        when (action) {
            "play" -> {
                val uris = (json.fromJson(body.ifBlank { "{}" }) as Map<String, Any?>)["uris"] as List<String>?
                if (uris != null) {
                    uris.firstOrNull { it.removePrefix("spotify:track:") !in tracks }
                        ?.let { return error(400, "Invalid track uri: $it") }
                    queue = uris
                    position = 0
                }
                paused = playing == null
            }
            "pause" -> paused = true
            "next" -> {
                position++
                paused = playing == null
            }
            else -> return error(404, "Service not found")
        }
        devices.forEach { it["is_active"] = it === device }
        return MockResponse().setResponseCode(204)
    }

    private fun track(id: String): Map<String, Any?> {
        val track = tracks.getValue(id)
        // Track objects hold only id, uri, type, name, is_local, artist names and the album's
        // release date, far fewer fields than Spotify returns.
        return mapOf("id" to id, "uri" to "spotify:track:$id", "type" to "track", "name" to track["name"],
            "is_local" to false, "artists" to (track["artists"] as List<*>).map { mapOf("name" to it) },
            "album" to mapOf("release_date" to track["date"]))
    }

    /** One page of [items] after the request's `offset` and `limit`, at most `pageSize` long. */
    private fun page(items: List<Any?>, url: HttpUrl): Map<String, Any?> {
        val offset = url.queryParameter("offset")?.toInt() ?: 0
        val limit = minOf(url.queryParameter("limit")?.toInt() ?: 20, setting("pageSize"))
        val slice = items.drop(offset).take(limit)
        val next = if (offset + slice.size >= items.size) null
        else url.newBuilder().setQueryParameter("offset", "${offset + slice.size}").build().toString()
        // The page has no href or previous field, both of which Spotify's paging objects include.
        return mapOf("items" to slice, "total" to items.size, "offset" to offset, "limit" to limit, "next" to next)
    }

    private fun error(status: Int, message: String, reason: String? = null) =
        respond(status, mapOf("error" to mapOf("status" to status, "message" to message, "reason" to reason)))

    private fun ok(body: Any) = respond(200, body)

    private fun respond(status: Int, body: Any) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(json.toJson(body))
}

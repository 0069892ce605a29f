/*
 * Runs the Spotify authorization-code sign-in with PKCE and keeps the tokens in TokenStore.
 * buildAuthorizeUri must run before exchangeCode, because it stores the code verifier that the
 * exchange sends and then deletes. After sign-in, validAccessToken answers from the store and
 * calls the token endpoint only once expiresAt has passed. isLoggedIn and logout depend on the
 * store alone. Network calls are blocking OkHttp calls; exchangeCode moves its call onto the IO
 * dispatcher.
 */
package com.drasalio.hitserdiy.auth

import android.net.Uri
import android.util.Base64
import com.drasalio.hitserdiy.BuildConfig
import com.drasalio.hitserdiy.UiState
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/** Spotify sign-in: authorization code with PKCE, token exchange and refresh. */
class SpotifyAuthManager(
    private val store: TokenStore,
    private val http: OkHttpClient,
    moshi: Moshi,
) {
    private val tokenAdapter = moshi.adapter(TokenResponse::class.java)

    /**
     * Signed in means a refresh token is stored, so an expired access token alone does not count
     * as logged out.
     */
    val isLoggedIn: Boolean get() = store.refreshToken != null

    /** The authorize URL for the browser; keeps a new code verifier for [exchangeCode]. */
    fun buildAuthorizeUri(): Uri {
        // 64 random bytes encode to an 86-character base64url verifier, within the PKCE length
        // range of 43 to 128.
        val verifier = base64Url(ByteArray(64).also { SecureRandom().nextBytes(it) })
        store.codeVerifier = verifier
        // The challenge is the unpadded base64url SHA-256 of the verifier's bytes, which is the
        // form S256 requires.
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        return Uri.parse(BuildConfig.SPOTIFY_ACCOUNTS_BASE + "authorize").buildUpon()
            .appendQueryParameter("client_id", BuildConfig.SPOTIFY_CLIENT_ID)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", BuildConfig.SPOTIFY_REDIRECT_URI)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("scope", UiState.REQUIRED_SCOPES.joinToString(" "))
            .build()
    }

    /** Exchanges the redirect's code for tokens and stores them. */
    suspend fun exchangeCode(code: String) = withContext(Dispatchers.IO) {
        // Throws before any request when no verifier is stored, for example after a completed
        // exchange or when buildAuthorizeUri never ran.
        requestTokens(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to BuildConfig.SPOTIFY_REDIRECT_URI,
            "code_verifier" to (store.codeVerifier ?: throw IOException("Kein Code-Verifier gespeichert")),
        )
        // Cleared only after the tokens are stored, so a failed exchange leaves the verifier in
        // place.
        store.codeVerifier = null
    }

    fun grantedScopes(): String? = store.scopes

    fun logout() = store.clear()

    /** The access token, refreshed first when it has expired; null when not signed in. */
    @Synchronized
    fun validAccessToken(): String? {
        val refreshToken = store.refreshToken ?: return null
        // expiresAt reads 0 when unset, so a missing expiry always triggers a refresh;
        // @Synchronized makes a concurrent caller wait and then see the new expiry.
        if (System.currentTimeMillis() >= store.expiresAt) {
            requestTokens("grant_type" to "refresh_token", "refresh_token" to refreshToken)
        }
        return store.accessToken
    }

    /** Posts [fields] with the client id to the token endpoint and stores the tokens it answers. */
    private fun requestTokens(vararg fields: Pair<String, String>) {
        // Throws IOException with status and body on a non-2xx answer, and also on a JSON body
        // that parses to null.
        val form = FormBody.Builder().add("client_id", BuildConfig.SPOTIFY_CLIENT_ID)
        fields.forEach { (name, value) -> form.add(name, value) }
        val request = Request.Builder().url(BuildConfig.SPOTIFY_ACCOUNTS_BASE + "api/token").post(form.build()).build()
        val tokens = http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $body")
            tokenAdapter.fromJson(body) ?: throw IOException("Leere Token-Antwort")
        }
        // Example: expires_in 3600 gives expiresAt = now + 3 540 000 ms; an answer without
        // expires_in counts as 3600.
        store.accessToken = tokens.accessToken
        // A refresh may come without a new refresh token; the old one then stays valid.
        tokens.refreshToken?.let { store.refreshToken = it }
        tokens.scope?.let { store.scopes = it }
        // A minute early, so a token never expires on its way to Spotify.
        store.expiresAt = System.currentTimeMillis() + (tokens.expiresIn - 60) * 1000L
    }

    /**
     * URL_SAFE with NO_PADDING and NO_WRAP gives base64url: - and _ replace + and /, with no = and
     * no line breaks.
     */
    private fun base64Url(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Only access_token is required; the other fields take their defaults when Spotify leaves them
     * out.
     */
    private data class TokenResponse(
        @Json(name = "access_token") val accessToken: String,
        @Json(name = "refresh_token") val refreshToken: String? = null,
        val scope: String? = null,
        @Json(name = "expires_in") val expiresIn: Long = 3600,
    )
}

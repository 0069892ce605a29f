/*
 * Persists the Spotify login in a private SharedPreferences file, one key per value. Each setter
 * applies its own edit, so consecutive writes land separately. Setting null removes the key, and
 * clear wipes every key including the code verifier.
 */
package com.drasalio.hitserdiy.auth

import android.content.Context
import androidx.core.content.edit

/** The Spotify login, kept in the app's SharedPreferences. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("spotify_auth", Context.MODE_PRIVATE)

    var accessToken: String?
        get() = prefs.getString("access_token", null)
        set(value) = prefs.edit { putString("access_token", value) }

    var refreshToken: String?
        get() = prefs.getString("refresh_token", null)
        set(value) = prefs.edit { putString("refresh_token", value) }

    /** When the access token expires, in epoch milliseconds. */
    var expiresAt: Long
        get() = prefs.getLong("expires_at", 0L)
        set(value) = prefs.edit { putLong("expires_at", value) }

    /** The granted scopes, space-separated. */
    var scopes: String?
        get() = prefs.getString("scopes", null)
        set(value) = prefs.edit { putString("scopes", value) }

    /** The PKCE code verifier, kept from opening the browser until the redirect comes back. */
    var codeVerifier: String?
        get() = prefs.getString("code_verifier", null)
        set(value) = prefs.edit { putString("code_verifier", value) }

    /**
     * Removes tokens, expiry, scopes and verifier together, so isLoggedIn turns false.
     */
    fun clear() = prefs.edit { clear() }
}

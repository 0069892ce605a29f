/*
 * Adds a Bearer Authorization header to each request it sees. validAccessToken may first refresh
 * the token, blocking this call meanwhile. Without a stored refresh token, the request goes on
 * unchanged.
 */
package com.drasalio.hitserdiy.data

import com.drasalio.hitserdiy.auth.SpotifyAuthManager
import okhttp3.Interceptor
import okhttp3.Response

/** Sends the current access token (refreshed when expired) with every Web API request. */
class AuthInterceptor(private val authManager: SpotifyAuthManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = authManager.validAccessToken() ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }
}

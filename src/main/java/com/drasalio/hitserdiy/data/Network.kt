/*
 * Builds the networking pieces for the Spotify Web API: a Moshi instance with Kotlin reflection
 * adapters, two OkHttp clients and a Retrofit service. The API client and Moshi are passed into
 * buildService. The auth client has no interceptors and a 20-second read timeout.
 */
package com.drasalio.hitserdiy.data

import com.drasalio.hitserdiy.BuildConfig
import com.drasalio.hitserdiy.auth.SpotifyAuthManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object Network {

    fun buildMoshi(): Moshi =
        Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

    /** Plain client without the Spotify auth interceptor. */
    fun buildAuthHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

    /** Client for the Web API; adds the auth interceptor, plus logging in debug builds. */
    fun buildApiHttpClient(authManager: SpotifyAuthManager): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(authManager))
        // Added after AuthInterceptor, so the logger runs later in the chain and sees whatever
        // request the auth interceptor passes on.
        if (BuildConfig.DEBUG) builder.addInterceptor(LogInterceptor())
        return builder
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Every call resolves against BuildConfig.SPOTIFY_API_BASE, which Retrofit requires to end in
     * a slash, and bodies are converted with the given Moshi.
     */
    fun buildService(client: OkHttpClient, moshi: Moshi): SpotifyService =
        Retrofit.Builder()
            .baseUrl(BuildConfig.SPOTIFY_API_BASE)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(SpotifyService::class.java)
}

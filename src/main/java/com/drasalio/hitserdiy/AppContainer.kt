/*
 * Wires the app's shared objects in dependency order. The token store, Moshi and the auth HTTP
 * client build the auth manager. The API HTTP client then takes that manager, and this client
 * backs the service and the repository.
 */
package com.drasalio.hitserdiy

import android.content.Context
import com.drasalio.hitserdiy.auth.SpotifyAuthManager
import com.drasalio.hitserdiy.auth.TokenStore
import com.drasalio.hitserdiy.data.Network
import com.drasalio.hitserdiy.data.SpotifyRepository
import com.drasalio.hitserdiy.data.SpotifyService
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient

/** Manual dependency wiring (no DI framework). */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    private val store = TokenStore(appContext)
    private val moshi = Network.buildMoshi()
    private val authHttpClient = Network.buildAuthHttpClient()
    val authManager = SpotifyAuthManager(store, authHttpClient, moshi)

    /**
     * Property initializers run from top to bottom, so authManager must stay declared above this
     * line.
     */
    private val apiHttpClient = Network.buildApiHttpClient(authManager)
    private val service = Network.buildService(apiHttpClient, moshi)
    val repository = SpotifyRepository(service, moshi)
}

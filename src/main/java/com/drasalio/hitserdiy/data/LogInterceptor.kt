/*
 * Logs method, URL and response status under the tag "Spotify" after the call returns, and passes
 * the response on untouched.
 */
package com.drasalio.hitserdiy.data

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/** Logs method, URL and status of each Web API request (debug builds only). */
class LogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        Log.d("Spotify", "${request.method} ${request.url} -> ${response.code}")
        return response
    }
}

/*
 * Shared test helpers. A JUnit rule restarts SpotifyStandIn and resets the view model factory.
 * redirectFor does the browser's part of sign-in by following the authorize URL one hop, and await
 * drives the main looper until a condition holds.
 */
package com.drasalio.hitserdiy

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.SpotifyStandIn

/**
 * Starts the Spotify stand-in afresh before the app starts. Robolectric makes an Application per test,
 * while lifecycle's AndroidViewModelFactory keeps the first one it saw: it is made anew.
 */
class FreshStart : ExternalResource() {
    override fun before() {
        SpotifyStandIn.start()
        // Clears the factory's private static _instance, so the next viewModels() builds a factory
        // for this test's Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }
}

/** What the browser does with the authorize URL: the stand-in's redirect back into the app. */
fun redirectFor(authorizeUrl: String): Uri {
    val request = Request.Builder().url(authorizeUrl).build()
    // followRedirects(false) keeps the redirect answer itself, so its Location header, the app
    // redirect with code or error, can be read.
    return OkHttpClient.Builder().followRedirects(false).build().newCall(request).execute()
        .use { Uri.parse(it.header("Location")) }
}

/** Runs the main looper until [condition] holds (the stand-in answers on other threads). */
fun await(condition: () -> Boolean) {
    // After ten seconds check throws IllegalStateException "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs the work posted to the main thread, such as state updates, between checks; the
        // sleep leaves time for background threads.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

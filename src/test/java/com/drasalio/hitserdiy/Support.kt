package com.drasalio.hitserdiy

import android.net.Uri
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf

/** What the browser does with the authorize URL: the stand-in's redirect back into the app. */
fun redirectFor(authorizeUrl: String): Uri {
    val request = Request.Builder().url(authorizeUrl).build()
    return OkHttpClient.Builder().followRedirects(false).build().newCall(request).execute()
        .use { Uri.parse(it.header("Location")) }
}

/** Runs the main looper until [condition] holds (the stand-in answers on other threads). */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

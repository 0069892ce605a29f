/*
 * The app's start in its host here, not a test: starts the Spotify stand-in, lets Robolectric create
 * HitsterApp and launch MainActivity, and prints what the first screen shows.
 */
package stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.drasalio.hitserdiy.MainActivity
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    SpotifyStandIn.start()
    // Runs Start outside a Gradle test task; each failure prints its trace and the process exits
    // with status 1.
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreen() = println(app.onRoot().printToString())
}

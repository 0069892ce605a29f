/*
 * Robolectric Compose tests that drive the real MainActivity as a user would, clicking the German
 * labels against SpotifyStandIn. Sign-in catches the view intent that Login starts, resolves it
 * with redirectFor and delivers the redirect back through onNewIntent. Scanning catches the
 * capture activity started for a result and answers it with the given contents. showing waits up
 * to ten seconds for text, because the network work finishes on other threads. The last test
 * checks PortraitCaptureActivity's camera settings on its own.
 */
package com.drasalio.hitserdiy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SpotifyStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 makes FreshStart the outer rule, so SpotifyStandIn is started before the compose
     * rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val fresh = FreshStart()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * onNodeWithText matches the full text and fails unless exactly one node matches, so repeated
     * labels need onAllNodesWithText.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun showing(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs in as a user would: the browser opens the authorize URL, its redirect comes back. */
    private fun signIn(redirect: (String) -> Uri = ::redirectFor) {
        click("Mit Spotify anmelden")
        // Robolectric records the started activity instead of opening anything, and its data is
        // the authorize URL.
        val browser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Delivered on the UI thread through onNewIntent, the route a running activity takes.
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, redirect(browser.dataString!!)))
        }
    }

    private fun scan(contents: String) {
        click("Karte scannen")
        val scanner = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(PortraitCaptureActivity::class.java.name, scanner.intent.component!!.className)
        // Answers the launcher registered in Play with Intents.Scan.RESULT as the scanned text.
        shadowOf(compose.activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    private fun playScannedCard() {
        signIn()
        showing("Spielen")
        click("Spielen")
        showing("Annas Handy")
        // The scanned text is a full track link with a query string, not a bare id.
        scan("https://open.spotify.com/track/StandInTrack0000000004?si=abc")
        showing("Pause")
    }

    @Test
    fun signInLeadsHomeWithDiagnosticsAndStaysSignedIn() {
        signIn()
        showing("Produkt: premium (Premium)")
        showing("Land: DE")
        showing("Geräte: 3")
        showing("Alle Berechtigungen erteilt.")
        // A new activity gets its own view model, so showing HOME here depends on the sign-in kept
        // in storage.
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            assertEquals(Screen.HOME, ViewModelProvider(it)[AppViewModel::class.java].state.value.screen)
        }
    }

    @Test
    fun signInErrorShowsItsMessage() {
        // The redirect carries only an error, so onAuthError runs and onAuthCode does not.
        signIn { Uri.parse("hitserdiy://callback?error=access_denied") }
        showing("Spotify-Anmeldung abgebrochen: access_denied")
        click("OK")
        compose.onNodeWithText("Mit Spotify anmelden").assertExists()
        // After OK the message is gone, and the screen stays on Login.
        assertTrue(compose.onAllNodesWithText("abgebrochen", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun playlistCardsLayoutAndPdf() {
        signIn()
        showing("Karten erstellen")
        click("Karten erstellen")
        showing("Ruhig (1 Titel)")
        click("Klassiker (5 Titel)")
        showing("3 Karten")
        // The first + is for columns and the second − for rows; 4 columns with 12 cards per page
        // means 3 rows.
        compose.onAllNodesWithText("+")[0].performClick()
        compose.onAllNodesWithText("−")[1].performClick()
        click("Eckig")
        compose.onNodeWithText("Eckig").assertIsSelected()
        showing("Spalten: 4")
        showing("12 Karten pro Seite")
        click("PDF erstellen")
        showing("PDF erstellt: 3 Karten.")
        showing("cards/hitster_Klassiker.pdf")
    }

    @Test
    fun devicesPickTheActiveOneAndAnother() {
        signIn()
        showing("Spielen")
        click("Spielen")
        showing("Annas Handy (Smartphone)")
        compose.onNodeWithText("Annas Handy (Smartphone)").assertIsSelected()
        // Küche must stay selected after "Aktualisieren", so reloading devices keeps the user's
        // choice over the active one.
        click("Küche (Speaker)")
        click("Aktualisieren")
        showing("Fernseher (TV)")
        compose.onNodeWithText("Küche (Speaker)").assertIsSelected()
    }

    @Test
    fun scannedCardPlaysAndUnreadableCodeIsReported() {
        playScannedCard()
        assertEquals("spotify:track:StandInTrack0000000004", SpotifyStandIn.playing)
        // Returns to the scan button before the unreadable text is scanned.
        click("Nochmal scannen")
        scan("kein Spotify-Link")
        showing("QR-Code nicht erkannt.")
    }

    @Test
    fun pauseAndResume() {
        playScannedCard()
        click("Pause")
        showing("Weiter")
        assertTrue(SpotifyStandIn.paused)
        click("Weiter")
        showing("Pause")
        assertFalse(SpotifyStandIn.paused)
    }

    @Test
    fun revealShowsTheCardAndScanAgainResets() {
        playScannedCard()
        click("Auflösen")
        showing("Marta Blau, Die Wellen")
        compose.onNodeWithText("1999").assertExists()
        compose.onNodeWithText("Leuchtturm").assertExists()
        click("Nochmal scannen")
        showing("Karte scannen")
        compose.onNodeWithText("1999").assertDoesNotExist()
    }

    @Test
    fun privacyAndBack() {
        signIn()
        showing("Datenschutz")
        click("Datenschutz")
        showing("auf diesem Gerät")
        click("Zurück")
        showing("Karten erstellen")
    }

    @Test
    fun logoutReturnsToLogin() {
        signIn()
        showing("Abmelden")
        click("Abmelden")
        showing("Mit Spotify anmelden")
        assertFalse((compose.activity.application as HitsterApp).container.authManager.isLoggedIn)
    }

    @Test
    fun scannerHasItsCameraSettings() {
        // Built on its own, without Compose, to read the settings of the zxing view it inflates.
        val activity = Robolectric.buildActivity(PortraitCaptureActivity::class.java).setup().get()
        val view = activity.findViewById<DecoratedBarcodeView>(com.google.zxing.client.android.R.id.zxing_barcode_scanner)!!
        assertEquals(CameraSettings.FocusMode.CONTINUOUS, view.cameraSettings.focusMode)
        assertTrue(view.cameraSettings.isBarcodeSceneModeEnabled)
    }
}

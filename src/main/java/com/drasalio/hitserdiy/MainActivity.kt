/*
 * Hosts the whole Compose UI in one activity and feeds the Spotify sign-in redirect into
 * AppViewModel. App collects the view model's state flow and picks one screen composable from
 * state.screen. Every button calls back into the view model, which changes that state and so
 * redraws the UI. The redirect arrives either in onCreate on a cold start or in onNewIntent while
 * the activity runs, and both routes go through onRedirect. Login opens the authorize URI in
 * another app, and Play launches the zxing scanner and hands the scanned text to the view model.
 */
package com.drasalio.hitserdiy

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.drasalio.hitserdiy.pdf.CardPdfGenerator
import com.drasalio.hitserdiy.ui.HitsterTheme
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** The app's one activity: shows the screen of the view model's state and takes the sign-in redirect. */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity through viewModels(), so a configuration change keeps the same
     * instance and its state.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity still holds the redirect, whose code is used up by then.
        if (savedInstanceState == null) onRedirect(intent)
        setContent { HitsterTheme { App(vm) } }
    }

    /**
     * Runs when an intent reaches the activity that is already running; the redirect is handled
     * the same way as at start.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        onRedirect(intent)
    }

    /** The redirect from Spotify's sign-in hands on its code, or its error. */
    private fun onRedirect(intent: Intent) {
        // The prefix check lets the query string after the redirect URI through, while a launcher
        // intent has no data and returns here.
        val uri = intent.data?.takeIf { it.toString().startsWith(BuildConfig.SPOTIFY_REDIRECT_URI) } ?: return
        // Code and error are read independently, so a redirect carrying both would call onAuthCode
        // first and then onAuthError.
        uri.getQueryParameter("code")?.let(vm::onAuthCode)
        uri.getQueryParameter("error")?.let(vm::onAuthError)
    }
}

@Composable
private fun App(vm: AppViewModel) {
    // collectAsState recomposes App on every new UiState, so each screen below reads current
    // values through state.
    val state by vm.state.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A non-null message shows above whichever screen is open and stays until OK clears it
            // in the view model.
            state.message?.let { message ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(vm::clearMessage) { Text("OK") }
                }
            }
            // One wait line covers all three busy flags, and the current screen still renders
            // below it.
            if (state.loading || state.generating || state.playbackBusy) Text("Bitte warten …")
            // Exactly one screen composable runs at a time, so navigation is only a change of
            // state.screen in the view model.
            when (state.screen) {
                Screen.LOGIN -> Login(vm)
                Screen.HOME -> Home(vm, state)
                Screen.PLAYLISTS -> Playlists(vm, state)
                Screen.GENERATE -> Generate(vm, state)
                Screen.PLAY -> Play(vm, state)
                Screen.PRIVACY -> Privacy(vm)
            }
        }
    }
}

@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.headlineSmall)

/**
 * Goes to a fixed screen rather than popping a back stack, so each screen names where "Zurück"
 * leads.
 */
@Composable
private fun Back(vm: AppViewModel, to: Screen) = OutlinedButton({ vm.navigate(to) }) { Text("Zurück") }

/**
 * The whole row is selectable and the RadioButton has no handler of its own, so a tap anywhere
 * runs onClick once and the row holds the selected semantics.
 */
@Composable
private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick = null)
        Text(text)
    }

/**
 * Sends value − 1 or value + 1 to set with no bounds, so any limit has to be applied by the
 * receiver; with value 3 the buttons send 2 and 4.
 */
@Composable
private fun Stepper(label: String, value: Int, set: (Int) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$label: $value", Modifier.weight(1f))
        OutlinedButton({ set(value - 1) }) { Text("−") }
        OutlinedButton({ set(value + 1) }) { Text("+") }
    }

@Composable
private fun Login(vm: AppViewModel) {
    val context = LocalContext.current
    Title("Hitster DIY")
    Text("Melde dich mit Spotify an, um aus deinen Playlists Karten zu drucken und damit zu spielen.")
    // The outcome comes back only as the redirect intent handled by onRedirect, not as an activity
    // result.
    Button({ context.startActivity(Intent(Intent.ACTION_VIEW, vm.authorizeUri())) }) { Text("Mit Spotify anmelden") }
}

@Composable
private fun Home(vm: AppViewModel, state: UiState) {
    // Falls back from display name to account id, and to an ellipsis while no user is loaded.
    Title("Angemeldet als ${state.user?.displayName ?: state.user?.id ?: "…"}")
    // The diagnostic lines appear only once diagnosed is set; before that, only the buttons show.
    if (state.diagnosed) {
        Text("Produkt: ${state.product ?: "unbekannt"} (${if (state.isPremium) "Premium" else "kein Premium"})")
        Text("Land: ${state.country ?: "unbekannt"}")
        Text("Geräte: ${state.deviceCount ?: "unbekannt"}")
        Text("Erteilte Berechtigungen: ${state.grantedScopes ?: "keine"}")
        Text(
            if (state.missingScopes.isEmpty()) "Alle Berechtigungen erteilt."
            else "Fehlende Berechtigungen: ${state.missingScopes.joinToString()}"
        )
    }
    Button(vm::openPlaylists) { Text("Karten erstellen") }
    Button(vm::openPlay) { Text("Spielen") }
    OutlinedButton({ vm.navigate(Screen.PRIVACY) }) { Text("Datenschutz") }
    OutlinedButton(vm::logout) { Text("Abmelden") }
}

@Composable
private fun Playlists(vm: AppViewModel, state: UiState) {
    Title("Playlists")
    state.playlists.forEach { playlist ->
        OutlinedButton({ vm.selectPlaylist(playlist) }, Modifier.fillMaxWidth()) {
            Text("${playlist.name} (${playlist.itemCount} Titel)")
        }
    }
    Back(vm, Screen.HOME)
}

@Composable
private fun Generate(vm: AppViewModel, state: UiState) {
    // orEmpty leaves the title blank when no playlist is selected.
    Title(state.selectedPlaylist?.name.orEmpty())
    Text("${state.cards.size} Karten")
    Stepper("Spalten", state.columns, vm::setColumns)
    Stepper("Zeilen", state.rows, vm::setRows)
    // One radio row per CardShape entry, so a new shape in CardPdfGenerator shows up here without
    // any change to this screen.
    CardPdfGenerator.CardShape.entries.forEach { shape ->
        Choice(shape.label, state.cardShape == shape) { vm.setCardShape(shape) }
    }
    Text("${state.cardsPerPage} Karten pro Seite")
    // Disabled while generating, so this button cannot start a second PDF run before the first
    // ends.
    Button(vm::generatePdf, enabled = !state.generating) { Text("PDF erstellen") }
    state.pdfPath?.let { Text("Gespeichert: $it") }
    Back(vm, Screen.PLAYLISTS)
}

@Composable
private fun Play(vm: AppViewModel, state: UiState) {
    // Registered before any branch, so the launcher exists whenever Play is shown; a cancelled
    // scan yields null contents and is dropped.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let(vm::onScanned) }
    Title("Spielen")
    state.devices.forEach { device ->
        Choice("${device.name} (${device.type})", state.selectedDeviceId == device.id) { vm.selectDevice(device.id) }
    }
    OutlinedButton(vm::loadDevices) { Text("Aktualisieren") }
    // With nothing playing, only the scan button shows; once nowPlayingId is set, the playback
    // controls replace it.
    if (state.nowPlayingId == null) {
        Button({
            // Accepts only QR codes, uses PortraitCaptureActivity with the orientation locked, and
            // does not beep.
            scanner.launch(
                ScanOptions().setCaptureActivity(PortraitCaptureActivity::class.java)
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE).setOrientationLocked(true)
                    .setBeepEnabled(false).setPrompt("QR-Code einer Karte scannen")
            )
        }) { Text("Karte scannen") }
    } else {
        // A single button toggles playback, and its label follows state.paused.
        Button({ if (state.paused) vm.resume() else vm.pause() }) { Text(if (state.paused) "Weiter" else "Pause") }
        val card = state.revealedCard
        // The card stays hidden until "Auflösen"; then artist, year and title show, with the year
        // in the largest style.
        if (card == null) {
            Button(vm::reveal) { Text("Auflösen") }
        } else {
            Text(card.artist, style = MaterialTheme.typography.titleLarge)
            Text(card.year, style = MaterialTheme.typography.displayMedium)
            Text(card.title, style = MaterialTheme.typography.titleMedium)
        }
        OutlinedButton(vm::scanAgain) { Text("Nochmal scannen") }
    }
    Back(vm, Screen.HOME)
}

@Composable
private fun Privacy(vm: AppViewModel) {
    Title("Datenschutz")
    Text(
        "Die App speichert nur deine Spotify-Anmeldung (Tokens und erteilte Berechtigungen) auf diesem Gerät; " +
            "Abmelden löscht sie. Sie sendet Anfragen nur an Spotify: für Konto, Playlists, Titelsuche, " +
            "Geräte und Wiedergabe. Erstellte PDFs bleiben im Speicher der App."
    )
    Back(vm, Screen.HOME)
}

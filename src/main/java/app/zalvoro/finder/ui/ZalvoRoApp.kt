/*
 * Renders the app's whole interface as one scrolling column that switches on ui.screen. It reads
 * UiState from FinderViewModel and sends each user action back either to a view-model method or to
 * a callback supplied by the caller. The data flow is one-way: vm.ui is collected here, each
 * screen composable only reads UiState fields, and every button, switch and text edit arrives as a
 * lambda rather than touching the view model itself. Back presses are caught on every screen
 * except HOME. On the finding screen, back, Found them and End session all go through endSession,
 * each with its own reason string.
 */
package app.zalvoro.finder.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zalvoro.finder.FinderViewModel
import app.zalvoro.finder.Screen
import app.zalvoro.finder.UiState
import app.zalvoro.finder.logic.SessionCodes

/**
 * Parameters are actions the caller runs itself, such as starting or joining a session, scanning,
 * resuming and opening permission or settings screens; navigation, toggles, code edits and copying
 * are wired here straight to FinderViewModel method references.
 */
@Composable
fun ZalvoRoApp(
    vm: FinderViewModel,
    onFind: () -> Unit,
    onJoin: () -> Unit,
    onSubmitJoin: () -> Unit,
    onScan: () -> Unit,
    onResume: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onRequestLocationPermission: () -> Unit,
    onOpenAppSettings: () -> Unit,
) {
    // Recomposes on each new UiState the view model emits; collection pauses while the lifecycle
    // is below STARTED, so the screen shows the latest value again when it returns.
    val ui by vm.ui.collectAsStateWithLifecycle()

    // Disabled on HOME, so a back press there is left to the default back handling instead of
    // being consumed here.
    BackHandler(enabled = ui.screen != Screen.HOME) {
        when (ui.screen) {
            // Leaving the finding screen by back ends the session with the reason "back", the same
            // call Found them and End session make with their own reasons.
            Screen.FINDING -> vm.endSession("back")
            Screen.JOIN, Screen.CHECKLIST, Screen.ENDED -> vm.home()
            // Unreachable while the handler is disabled on HOME, but needed to keep the when
            // exhaustive over Screen.
            Screen.HOME -> Unit
        }
    }

    // The scroll state is remembered at this level, outside the per-screen when, so it survives
    // screen changes and is not reset to the top when ui.screen switches.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        when (ui.screen) {
            Screen.HOME -> HomeScreen(ui, onFind, onJoin) { vm.showChecklist() }
            // The code field is controlled: edits go to setCodeInput and only come back through
            // ui.codeInput on the next state.
            Screen.JOIN -> JoinScreen(ui, vm::setCodeInput, onSubmitJoin, onScan, vm::home)
            Screen.FINDING -> FindingScreen(
                ui,
                onAudio = vm::setAudio,
                onHaptics = vm::setHaptics,
                onCopy = vm::copyDiagnostics,
                onFound = { vm.endSession("found them") },
                onEnd = { vm.endSession("stopped") },
                onResume = onResume,
                onOpenLocationSettings = onOpenLocationSettings,
                onRequestLocationPermission = onRequestLocationPermission,
                onOpenAppSettings = onOpenAppSettings,
            )
            Screen.ENDED -> EndedScreen(ui, onFind, vm::copyDiagnostics, vm::home)
            Screen.CHECKLIST -> ChecklistScreen(vm::home)
        }
    }
}

@Composable
private fun HomeScreen(
    ui: UiState,
    onFind: () -> Unit,
    onJoin: () -> Unit,
    onChecklist: () -> Unit,
) {
    Text("ZalvoRo", color = Ink, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    Text(
        "Find a friend in a crowd with Bluetooth signal strength. " +
            "Not a map, and not a direction.",
        color = Ink, fontSize = 18.sp, lineHeight = 24.sp,
    )

    // Shows the radio, advertising and location status before any session starts, so a problem is
    // visible before a button is pressed.
    StatusBlock(ui)
    // Prerequisite failures from Find a friend and Join land here: permission, no radio, Bluetooth
    // off.
    ui.banner?.let { Text(it, color = Bad, fontSize = 15.sp) }

    Text(
        "Both people install this same app and join one temporary session, " +
            "by code or by QR. Other people's phones are not used. Discovery " +
            "runs only while ZalvoRo is on screen. Nothing is saved.",
        color = Muted, fontSize = 15.sp, lineHeight = 21.sp,
    )

    PrimaryButton("Find a friend", onFind)
    OutlinedButton(onClick = onJoin, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(14.dp)) {
        Text("Join by QR or code", color = Ink, fontSize = 18.sp)
    }
    OutlinedButton(onClick = onChecklist, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(14.dp)) {
        Text("Two-phone test checklist", color = Ink, fontSize = 18.sp)
    }

    // versionName comes from UiState rather than being read here.
    Text(
        "Proof of concept ${ui.versionName}. Readings are real Bluetooth " +
            "only. If there is no packet, there is no number.",
        color = Muted, fontSize = 13.sp,
    )
}

@Composable
private fun StatusBlock(ui: UiState) {
    // hasAdapter is checked first, so a phone with no radio never reports "Bluetooth off".
    val radio = when {
        !ui.hasAdapter -> "No Bluetooth radio"
        ui.bluetoothOn -> "Bluetooth on"
        else -> "Bluetooth off"
    }
    // The advertising line depends on bluetoothOn first. For example, a phone with no adapter and
    // bluetoothOn false shows "No Bluetooth radio" above "turn Bluetooth on to check", whatever
    // canAdvertise holds.
    val advertise = when {
        !ui.bluetoothOn -> "Advertising: turn Bluetooth on to check"
        ui.canAdvertise -> "Advertising: available"
        else -> "Advertising: this phone may not be able to advertise"
    }
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(radio, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(advertise, color = Muted, fontSize = 15.sp)
        Text(if (ui.locationOn) "Location services: on" else "Location services: off", color = Muted, fontSize = 15.sp)
        Text("${ui.model} · Android ${ui.androidVersion}", color = Muted, fontSize = 13.sp)
    }
}

@Composable
private fun JoinScreen(
    ui: UiState,
    onCode: (String) -> Unit,
    onSubmit: () -> Unit,
    onScan: () -> Unit,
    onBack: () -> Unit,
) {
    Text("Join a session", color = Ink, fontSize = 32.sp, fontWeight = FontWeight.Bold)
    Text(
        "Scan the QR on your friend's phone, or type the code. Nothing starts until you start.",
        color = Muted, fontSize = 16.sp,
    )

    ui.banner?.let { Text(it, color = Bad, fontSize = 15.sp) }

    PrimaryButton("Scan QR", onScan)

    // Because value is ui.codeInput, the field shows whatever setCodeInput stored, which may
    // differ from the raw keystrokes.
    OutlinedTextField(
        value = ui.codeInput,
        onValueChange = onCode,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(
            color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
        ),
        label = { Text("Or type the code") },
        singleLine = true,
    )

    // Fixed hint text that is not generated from SessionCodes, so it must be kept in step with
    // that rule by hand.
    Text("8 characters. No 0, 1, I, or O.", color = Muted, fontSize = 14.sp)

    // Start finding stays disabled until SessionCodes.isComplete accepts the current input, so
    // onSubmitJoin is never reachable from this button with a rejected code.
    PrimaryButton("Start finding", onSubmit, enabled = SessionCodes.isComplete(ui.codeInput))
    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(14.dp)) {
        Text("Back", color = Ink, fontSize = 18.sp)
    }
}

@Composable
private fun FindingScreen(
    ui: UiState,
    onAudio: (Boolean) -> Unit,
    onHaptics: (Boolean) -> Unit,
    onCopy: () -> Unit,
    onFound: () -> Unit,
    onEnd: () -> Unit,
    onResume: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onRequestLocationPermission: () -> Unit,
    onOpenAppSettings: () -> Unit,
) {
    // The same sessionCode is shown as text here and as a QR below, so the other phone can either
    // type it or scan it.
    Text(ui.sessionCode, color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    Text("Same code on both phones. The other phone can scan this.", color = Muted, fontSize = 14.sp)

    Box(
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        SessionQr(ui.sessionCode)
    }

    // The colour is picked by exact string match in headlineColor, so a headline that is not
    // listed there is drawn in Ink.
    Text(
        ui.headline,
        color = headlineColor(ui.headline),
        fontSize = 40.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 44.sp,
    )

    Text(ui.trendText, color = Ink, fontSize = 18.sp)

    // Only the smoothed value is shown here. When it is null the text reads "No live reading" and
    // the meter below is empty; the raw value appears only in diagnostics.
    val smooth = ui.reading.smoothed?.let { "$it dBm" } ?: "No live reading"
    Text(smooth, color = Ink, fontSize = 36.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

    StrengthMeter(ui.reading.smoothed)
    Text(
        "Stronger is a number closer to zero. The bar is strength, not a " +
            "direction or a route.",
        color = Muted, fontSize = 14.sp,
    )

    ui.banner?.let {
        Text(
            it,
            modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp),
            color = Ink, fontSize = 16.sp,
        )
    }

    // needsResume is decided by the view model; this only exposes the Resume action when it is
    // set.
    if (ui.needsResume) {
        PrimaryButton("Resume", onResume)
    }

    // Shown whenever location services are off, independent of the permission prompt below.
    if (!ui.locationOn) {
        OutlinedButton(onClick = onOpenLocationSettings, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) {
            Text("Open location settings", color = Ink)
        }
    }
    // On Android 12+ without location permission, offer the prompt once
    // no session packet has arrived after 12 seconds.
    if (ui.sdk >= Build.VERSION_CODES.S && !ui.hasLocationPermission && ui.sessionPackets == 0 && ui.elapsedSeconds >= 12L) {
        // Appears only when the condition above holds: Android 12 or later, no location
        // permission, still zero session packets, and at least 12 elapsed seconds.
        OutlinedButton(onClick = onRequestLocationPermission, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) {
            Text("Allow location access", color = Ink)
        }
    }
    // Matched against the literal headline string, the same literal headlineColor lists, so
    // renaming it in one place hides this button.
    if (ui.headline == "Permission denied") {
        OutlinedButton(onClick = onOpenAppSettings, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) {
            Text("Open app settings", color = Ink)
        }
    }

    ToggleRow("Sound", ui.audioOn, onAudio)
    // audioNote sits directly under the Sound switch and is drawn in the error colour.
    ui.audioNote?.let { Text(it, color = Bad, fontSize = 14.sp) }
    ToggleRow("Haptics", ui.hapticsOn, onHaptics)

    // Found them and End session both call endSession and differ only in the reason string passed.
    PrimaryButton("Found them", onFound)
    OutlinedButton(onClick = onEnd, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(14.dp)) {
        Text("End session", color = Ink, fontSize = 18.sp)
    }

    // Diagnostics stay on the finding screen at all times rather than behind a toggle.
    DiagnosticBlock(ui, onCopy)
}

@Composable
private fun DiagnosticBlock(ui: UiState, onCopy: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Diagnostics", color = Ink, fontWeight = FontWeight.Bold)
        Mono("Advertise: ${ui.advertiseStatus}")
        Mono("Scan: ${ui.scanStatus}")
        // Raw and last-packet values fall back to a dash when null, so a missing packet shows no
        // number.
        Mono("Raw: ${ui.reading.raw?.let { "$it dBm" } ?: "—"}")
        Mono("Last packet: ${ui.reading.lastHeardMillisAgo?.let { "$it ms ago" } ?: "—"}")
        Mono("Session packets: ${ui.sessionPackets}")
        Mono("Other packets (not shown): ${ui.otherPackets}")
        Mono("UUID: ${ui.sessionUuid}")
        Mono("Nonce: ${ui.nonce}")
        // These two lines are fixed text, not derived from any UiState field.
        Mono("Very close: -58 dBm if steady, or -42 dBm if strong")
        Mono("Hold last reading for 8 seconds. Not a direction.")

        // The heading and list are drawn only when at least one other service UUID has been seen.
        if (ui.nearbyUuids.isNotEmpty()) {
            Text("Other service UUIDs seen", color = Muted, fontSize = 12.sp)
            ui.nearbyUuids.forEach { Mono(it) }
        }

        // copied is a flag in UiState; this screen only shows it, it does not clear it.
        if (ui.copied) Text("Copied. Paste it back into the chat.", color = Good, fontSize = 14.sp)

        OutlinedButton(onClick = onCopy, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text("Copy diagnostics", color = Ink)
        }

        if (ui.logText.isNotBlank()) {
            // Shows only the last 900 characters of the log so a long log cannot stretch the
            // screen; the cut can fall in the middle of a line.
            Text(ui.logText.takeLast(900), color = Muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

@Composable
private fun EndedScreen(ui: UiState, onAgain: () -> Unit, onCopy: () -> Unit, onHome: () -> Unit) {
    Text("Session ended", color = Ink, fontSize = 36.sp, fontWeight = FontWeight.Bold)
    Text(
        "Discovery has stopped. Nothing was saved. There is no location history.",
        color = Ink, fontSize = 18.sp,
    )
    // Same copied flag as in DiagnosticBlock, with a shorter message.
    if (ui.copied) Text("Copied.", color = Good)
    PrimaryButton("Find someone else", onAgain)
    OutlinedButton(onClick = onCopy, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(14.dp)) {
        Text("Copy diagnostics", color = Ink, fontSize = 18.sp)
    }
    OutlinedButton(onClick = onHome, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(14.dp)) {
        Text("Home", color = Ink, fontSize = 18.sp)
    }
}

@Composable
private fun ChecklistScreen(onBack: () -> Unit) {
    Text("Test checklist", color = Ink, fontSize = 32.sp, fontWeight = FontWeight.Bold)
    // Each item carries its own number in the string, so reordering the list needs the numbers
    // edited by hand.
    checklistItems.forEach {
        Text(it, color = Ink, fontSize = 16.sp, lineHeight = 22.sp)
    }
    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(14.dp)) {
        Text("Back", color = Ink, fontSize = 18.sp)
    }
}

private val checklistItems = listOf(
    "1. Install this same build on both phones. Keep the screen on and ZalvoRo in front.",
    "2. Turn Bluetooth on. For the first trial, also turn Location services on. ZalvoRo does not store GPS.",
    "3. Phone A: Find a friend. Phone B: scan the QR, or type the code. The UUIDs must match. The nonces must differ.",
    "4. Wrong code, phones 30 cm apart for 20 seconds: session packets stay 0. No friend detected.",
    "5. Right code, 30 cm apart: both phones show Friend detected within about 20 seconds, and the number keeps updating.",
    "6. Walk apart slowly. The strength bar should fall. Walk back. It should rise. Getting farther and Getting closer can lag about a second. Not metres, and not a direction.",
    "7. Turn one phone's Bluetooth off. The other holds the last number, then shows Signal lost within about 8 seconds. The number then disappears.",
    "8. End the session. Advertising and scanning say Stopped. A new code must not see the old one.",
    "9. Press Home. Discovery must pause. It must not keep working in the background.",
    "10. Optional: turn sound and haptics on. Clicks get faster when the signal is stronger. They stop on signal loss. Mute stops the sound.",
    "11. Copy diagnostics from both phones and send them back, with the phone models.",
)

@Composable
private fun StrengthMeter(rssi: Int?) {
    // Maps rssi linearly onto 0 to 1 over a 60 dBm span starting at -95. For example, -65 gives
    // (30 / 60) = 0.5; -95 or lower gives 0, and -35 or higher gives 1.
    val fraction = rssi?.let { ((it + 95) / 60f).coerceIn(0f, 1f) } ?: 0f
    val steps = 8
    // A non-null reading always lights at least one segment, even at 0. For example, -100 dBm
    // clamps to fraction 0 but still fills 1 of 8, while null fills none; 0.5 fills 4.
    val filled = (fraction * steps).toInt().coerceIn(if (rssi == null) 0 else 1, steps)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Strength, not direction", color = Muted, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Every segment has weight 1, so the eight share the row width equally whatever the
            // screen size.
            for (i in 0 until steps) {
                Spacer(
                    modifier = Modifier
                        .weight(1f)
                        .height(14.dp)
                        .background(
                            if (i < filled) Signal else Line,
                            RoundedCornerShape(4.dp),
                        ),
                )
            }
        }
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight on the label pushes the Switch to the right edge of the row.
        Text(label, modifier = Modifier.weight(1f), color = Ink, fontSize = 18.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Only the enabled colours are overridden; a disabled button such as Start finding uses
    // ButtonDefaults' disabled colours.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Ink, contentColor = Color.White),
    ) {
        Text(text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun Mono(text: String) {
    // Shared style for the diagnostic lines: muted, small and monospaced.
    Text(text, color = Muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}

/**
 * Matches the exact headline strings. If a headline is reworded where it is produced, it silently
 * falls back to Ink here.
 */
private fun headlineColor(headline: String): Color = when (headline) {
    "Getting closer", "Very close" -> Good
    "Getting farther", "Holding last reading" -> Amber
    "Signal lost", "Paused", "Advertise failed", "Scan failed",
    "Bluetooth unavailable", "Permission denied", "Bluetooth advertising unavailable",
    -> Bad
    else -> Ink
}

/*
 * Runs one Bluetooth proximity-finding session and publishes everything the screens show through a
 * single UiState flow. begin turns a session code into a service UUID and a random nonce, then
 * starts BleController. The controller's listener feeds session RSSI samples into SignalProcessor
 * and counts other advertisements. A coroutine tick every 100 ms evaluates the processor, picks
 * the headline, banner and trend text, drives vibration and tones, and copies the counters into
 * the UI. The flags active, backgroundPaused and radioHeld are shared by the listener and tick,
 * and every stop path also releases the tone and resets the processor and headline latch.
 */
package app.zalvoro.finder

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zalvoro.finder.ble.BleController
import app.zalvoro.finder.ble.Permissions
import app.zalvoro.finder.logic.ProximityReading
import app.zalvoro.finder.logic.ProximityState
import app.zalvoro.finder.logic.Sample
import app.zalvoro.finder.logic.SessionCodes
import app.zalvoro.finder.logic.SessionIdentity
import app.zalvoro.finder.logic.SignalProcessor
import app.zalvoro.finder.logic.Trend
import app.zalvoro.finder.logic.label
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the radio, audio and timing state for at most one live session; onCleared stops the radio
 * and releases the tone so neither outlives the view model.
 */
class FinderViewModel(app: Application) : AndroidViewModel(app) {

    private val processor = SignalProcessor()
    /**
     * Timestamped log shown on screen and copied into diagnostics; log() keeps only the newest 180
     * lines.
     */
    private val logLines = ArrayDeque<String>()
    /**
     * Last 40 raw samples, used only by copyDiagnostics; the processor keeps its own history.
     */
    private val recentSamples = ArrayDeque<Sample>()
    /**
     * Distinct UUID strings from non-session advertisements, in first-seen order and capped at 8
     * by onOtherPacket.
     */
    private val nearbySet = LinkedHashSet<String>()

    /**
     * Every screen change goes through update with copy, so collectors always receive a whole new
     * UiState.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private var liveUuid: UUID? = null
    /**
     * Byte form of the nonce passed to the controller; the UI keeps the Int form.
     */
    private var liveNonce: Byte = 0
    private var liveCode: String = ""
    /**
     * True from begin until endSession or onCleared; the listener and tick do no session work
     * while it is false.
     */
    private var active = false
    /**
     * Set by pauseForBackground and cleared by either resume path, endSession or begin.
     */
    private var backgroundPaused = false

    /**
     * elapsedRealtime baseline for elapsed seconds, first-packet timing, log stamps and
     * diagnostics offsets; it stays 0 before any session, so log() prints 0.0.
     */
    private var sessionStartedAt = 0L
    /**
     * Throttles the per-second RSSI log in tick.
     */
    private var lastRssiLogAt = 0L
    /**
     * Throttles refreshRadio from tick to about once a second.
     */
    private var lastRadioRefresh = 0L
    /**
     * When diagnostics were copied, so tick can clear the copied flag after 2.5 s.
     */
    private var copiedAt = 0L

    /**
     * Per-run packet counters, reset by begin and by both resume paths and published by tick.
     */
    private var sessionPackets = 0
    private var otherPackets = 0
    /**
     * Makes the first-packet log line fire once per run.
     */
    private var sawFirstPacket = false
    /**
     * Reset only in begin, so the self-hearing warning appears at most once per session, even
     * across resumes.
     */
    private var warnedSelf = false

    /**
     * Created lazily by ensureTone and released by stopAudioHardware, which sets it back to null.
     */
    private var tone: ToneGenerator? = null
    /**
     * Next elapsedRealtime at which a proximity click may play; 0 lets the first click play at
     * once.
     */
    private var nextClickAt = 0L
    /**
     * Makes the confirm tone play once per entry into VERY_CLOSE instead of on every tick.
     */
    private var playedFound = false
    /**
     * State the haptics last acted on; null makes the next state act at once.
     */
    private var hapticState: ProximityState? = null
    /**
     * Candidate state and the time it was first seen, used to debounce haptics by 600 ms.
     */
    private var hapticCandidate: ProximityState? = null
    private var hapticCandidateSince = 0L

    /**
     * Headline latch state used by latched(): the state on screen, and the state waiting to
     * replace it since pendingSince.
     */
    private var shownState: ProximityState? = null
    private var pendingState: ProximityState? = null
    private var pendingSince = 0L

    /**
     * Set when tick sees Bluetooth off during a session; it blocks session samples and evaluation
     * until resumeRadio, begin or endSession clears it.
     */
    private var radioHeld = false

    /**
     * Listener callbacks from BleController; each one only touches fields of this class and the UI
     * flow.
     */
    private val controller = BleController(app, object : BleController.Listener {
        override fun onLog(line: String) = log(line)

        override fun onAdvertiseStatus(status: String) {
            _ui.update { it.copy(advertiseStatus = status) }
        }

        override fun onScanStatus(status: String) {
            _ui.update { it.copy(scanStatus = status) }
        }

        override fun onSessionPacket(rssi: Int, atElapsedMs: Long) {
            // Drops packets that arrive after a stop, during a pause or while the radio is held,
            // so stale samples never reach the processor.
            if (!active || backgroundPaused || radioHeld) return
            processor.add(Sample(atElapsedMs, rssi))
            sessionPackets++
            recentSamples.addLast(Sample(atElapsedMs, rssi))
            // Trims the diagnostic buffer to its newest 40 samples.
            while (recentSamples.size > 40) recentSamples.removeFirst()
            if (!sawFirstPacket) {
                sawFirstPacket = true
                // For example, a first packet 3400 ms after sessionStartedAt logs "after 3.4s".
                val sec = (atElapsedMs - sessionStartedAt) / 1000.0
                log("first session packet rssi=$rssi after ${"%.1f".format(sec)}s")
            }
            // A reading of -25 dBm or stronger triggers the warning once per session.
            if (rssi >= -25 && !warnedSelf) {
                warnedSelf = true
                log("very strong rssi=$rssi. If the phones are not touching, this phone may be hearing itself.")
            }
        }

        override fun onOtherPacket(serviceUuid: UUID?) {
            // Unlike session packets, this does not check radioHeld.
            if (!active || backgroundPaused) return
            otherPackets++
            if (serviceUuid != null && nearbySet.size < 8) {
                nearbySet.add(serviceUuid.toString())
            }
        }

        override fun onRadioFailure(kind: BleController.RadioFailure, detail: String) {
            // NO_BLUETOOTH and BLUETOOTH_OFF share one headline.
            val headline = when (kind) {
                BleController.RadioFailure.NO_BLUETOOTH,
                BleController.RadioFailure.BLUETOOTH_OFF -> "Bluetooth unavailable"
                BleController.RadioFailure.CANNOT_ADVERTISE -> "Bluetooth advertising unavailable"
                BleController.RadioFailure.PERMISSION -> "Permission denied"
                BleController.RadioFailure.SCAN_FAILED -> "Scan failed"
                BleController.RadioFailure.ADVERTISE_FAILED -> "Advertise failed"
            }
            // Only these two failures set needsResume, which makes tick keep this headline and
            // banner instead of recomputing them.
            val asked = kind == BleController.RadioFailure.BLUETOOTH_OFF ||
                kind == BleController.RadioFailure.PERMISSION
            // Releases the tone so no clicks continue after the radio failed.
            stopAudioHardware()
            _ui.update {
                it.copy(
                    headline = headline,
                    banner = detail,
                    needsResume = asked
                )
            }
        }
    })

    init {
        // Reads the radio state once right away, so the home screen does not wait for the first
        // tick.
        refreshRadio()
        viewModelScope.launch {
            // The loop runs about ten ticks a second until viewModelScope is cancelled; the 600 ms
            // and 900 ms debounces below count in these ticks.
            while (isActive) {
                delay(100)
                tick()
            }
        }
    }

    /** Re read Bluetooth and location state so the home screen stays honest. */
    fun refreshRadio() {
        val app = getApplication<Application>()
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        // On SecurityException the previous value is kept, so a missing permission does not look
        // like Bluetooth turning off and trip radioHeld in tick.
        val on = try {
            adapter?.isEnabled == true
        } catch (e: SecurityException) {
            _ui.value.bluetoothOn
        }
        val advertiser = try {
            // The advertiser is only queried when the adapter is on; otherwise canAdvertise is
            // false.
            if (on) adapter?.bluetoothLeAdvertiser != null else false
        } catch (e: SecurityException) {
            false
        }
        _ui.update {
            it.copy(
                hasAdapter = adapter != null,
                bluetoothOn = on,
                canAdvertise = advertiser,
                locationOn = Permissions.locationServicesEnabled(app),
                hasLocationPermission = Permissions.hasFineLocation(app),
                model = "${Build.MANUFACTURER} ${Build.MODEL}",
                androidVersion = Build.VERSION.RELEASE ?: "",
                sdk = Build.VERSION.SDK_INT
            )
        }
    }

    /**
     * Clears the typed code and any banner each time the join screen opens.
     */
    fun showJoin() = _ui.update { it.copy(screen = Screen.JOIN, codeInput = "", banner = null, headline = "Join a session") }
    fun showChecklist() = _ui.update { it.copy(screen = Screen.CHECKLIST, headline = "Test checklist") }
    fun home() {
        // Leaving for home ends a live session first, which stops the radio.
        if (active) endSession("left session")
        _ui.update { it.copy(screen = Screen.HOME, codeInput = "", banner = null, headline = "ZalvoRo") }
    }

    fun setCodeInput(raw: String) {
        // The code is normalised on every edit, so codeInput always holds the normalised form.
        _ui.update { it.copy(codeInput = SessionCodes.normalize(raw), banner = null) }
    }

    fun rejectScan(message: String) {
        // Shows the message on the join screen without touching any session.
        _ui.update { it.copy(screen = Screen.JOIN, banner = message) }
    }

    /**
     * Starts a session on a freshly generated code.
     */
    fun host() = begin(SessionCodes.generate())

    fun joinCurrent() {
        val code = SessionCodes.normalize(_ui.value.codeInput)
        // Only a normalised code of exactly 8 characters starts a session; anything else is
        // ignored without a message.
        if (code.length != 8) return
        begin(code)
    }

    /**
     * These three handlers only change what is shown; none of them stops the controller.
     */
    fun onBluetoothMissing() = _ui.update {
        it.copy(screen = Screen.HOME, hasAdapter = false, headline = "Bluetooth unavailable",
            banner = "This phone has no Bluetooth radio.")
    }

    fun onBluetoothOff() = _ui.update {
        it.copy(bluetoothOn = false, headline = "Bluetooth unavailable",
            banner = "Bluetooth is off. Turn it on, then try again.")
    }

    fun onPermissionDenied() = _ui.update {
        it.copy(headline = "Permission denied",
            banner = "ZalvoRo needs Bluetooth permission to discover your friend. Nothing was scanned.")
    }

    fun setAudio(on: Boolean) {
        // Enabling audio creates no tone here; ensureTone does that on the first click.
        _ui.update { it.copy(audioOn = on, audioNote = null) }
        if (!on) stopAudioHardware()
    }

    fun setHaptics(on: Boolean) = _ui.update { it.copy(hapticsOn = on) }

    /**
     * The app left the foreground. Stop discovery and say so.
     */
    fun pauseForBackground() {
        // The guard makes repeated pause calls, and pauses with no session, do nothing.
        if (!active || backgroundPaused) return
        backgroundPaused = true
        controller.stop()
        stopAudioHardware()
        // Resetting the processor keeps samples from before the pause out of later readings.
        processor.reset()
        resetHeadlineLatch()
        log("paused: app left the foreground. Discovery stopped.")
        _ui.update {
            it.copy(
                paused = true,
                advertiseStatus = "Stopped",
                scanStatus = "Stopped",
                reading = ProximityReading.searching(),
                headline = "Paused",
                trendText = "Signal trend: paused",
                banner = "Discovery stops when ZalvoRo is not on screen. It does not track in the background."
            )
        }
    }

    fun resumeFromBackground() {
        // Resumes only a session that this class paused.
        if (!active || !backgroundPaused) return
        backgroundPaused = false
        radioHeld = false
        processor.reset()
        resetHeadlineLatch()
        // Counters, nearby UUIDs, the first-packet flag and haptic state restart; warnedSelf and
        // the log are kept for the whole session.
        sessionPackets = 0
        otherPackets = 0
        nearbySet.clear()
        sawFirstPacket = false
        playedFound = false
        hapticState = null
        hapticCandidate = null
        sessionStartedAt = SystemClock.elapsedRealtime()
        // Without a UUID the flags are reset but the radio is not restarted.
        val uuid = liveUuid ?: return
        log("resumed discovery")
        _ui.update {
            it.copy(
                paused = false,
                banner = null,
                headline = "Initialising",
                reading = ProximityReading.searching(),
                sessionPackets = 0,
                otherPackets = 0,
                nearbyUuids = emptyList(),
                needsResume = false
            )
        }
        // The radio restarts with the same UUID and nonce as the session began with.
        controller.start(uuid, liveNonce)
    }

    /** Turn the radio back on after a Bluetooth or permission failure. */
    fun resumeRadio() {
        // Unlike resumeFromBackground, this keeps nearbySet and the shown nearby list.
        if (!active) return
        radioHeld = false
        backgroundPaused = false
        processor.reset()
        resetHeadlineLatch()
        sessionPackets = 0
        otherPackets = 0
        sawFirstPacket = false
        playedFound = false
        hapticState = null
        hapticCandidate = null
        sessionStartedAt = SystemClock.elapsedRealtime()
        val uuid = liveUuid ?: return
        log("resume after radio recovery")
        _ui.update {
            it.copy(
                paused = false,
                banner = null,
                headline = "Initialising",
                reading = ProximityReading.searching(),
                sessionPackets = 0,
                otherPackets = 0,
                needsResume = false
            )
        }
        controller.start(uuid, liveNonce)
    }

    fun endSession(reason: String) {
        // With no live session and not on the finding screen, only the screen changes and nothing
        // is logged.
        if (!active && _ui.value.screen != Screen.FINDING) {
            _ui.update { it.copy(screen = Screen.ENDED, headline = "Session ended") }
            return
        }
        // active goes false before the controller stops, so any packet callback during the stop is
        // dropped.
        active = false
        backgroundPaused = false
        radioHeld = false
        controller.stop()
        stopAudioHardware()
        processor.reset()
        resetHeadlineLatch()
        log("session ended: $reason")
        _ui.update {
            it.copy(
                screen = Screen.ENDED,
                paused = false,
                needsResume = false,
                headline = "Session ended",
                banner = "Discovery has stopped. Nothing was saved. There is no location history.",
                advertiseStatus = "Stopped",
                scanStatus = "Stopped",
                reading = ProximityReading.searching(),
                trendText = "Signal trend: stopped",
                audioOn = false
            )
        }
    }

    fun copyDiagnostics() {
        val app = getApplication<Application>()
        val s = _ui.value
        // The text mixes the published UiState with the processor's current thresholds and the raw
        // sample buffer.
        val text = buildString {
            appendLine("ZalvoRo POC ${s.versionName}")
            appendLine("device: ${s.model}")
            appendLine("android: ${s.androidVersion} (sdk ${s.sdk})")
            appendLine("code: ${s.sessionCode}")
            appendLine("uuid: ${s.sessionUuid}")
            appendLine("nonce: ${s.nonce}")
            appendLine("advertise: ${s.advertiseStatus}")
            appendLine("scan: ${s.scanStatus}")
            appendLine("headline: ${s.headline}")
            appendLine("trend: ${s.trendText}")
            appendLine("smoothed: ${s.reading.smoothed ?: "none"}")
            appendLine("raw: ${s.reading.raw ?: "none"}")
            appendLine("sessionPackets: ${s.sessionPackets}")
            appendLine("otherPackets: ${s.otherPackets}")
            appendLine(
                "thresholds: veryClose>=${processor.veryCloseRssi} strong>=${processor.veryCloseStrongRssi} " +
                    "spread<=${processor.veryCloseMaxSpread} holdMs=${processor.liveMs} " +
                    "staleMs=${processor.staleMs} trendDelta=${processor.trendDelta}"
            )
            appendLine("locationServices: ${s.locationOn}")
            appendLine("locationPermission: ${s.hasLocationPermission}")
            appendLine("nearbyServiceUuids: ${s.nearbyUuids.joinToString()}")
            appendLine("--- log ---")
            appendLine(s.logText)
            appendLine("--- recent rssi (ms from start, dbm) ---")
            // Each sample becomes "ms since start,dBm"; for example, a -60 dBm sample 1500 ms in
            // gives "1500,-60", and an empty buffer prints "none".
            appendLine(
                recentSamples.joinToString("\n") { smp ->
                    "${smp.tMillis - sessionStartedAt},${smp.rssi}"
                }.ifBlank { "none" }
            )
        }
        val manager = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText("ZalvoRo diagnostics", text))
        // tick clears the copied flag once 2.5 s have passed since this time.
        copiedAt = SystemClock.elapsedRealtime()
        _ui.update { it.copy(copied = true) }
    }

    override fun onCleared() {
        active = false
        // Stops the radio and releases the tone before the scope is cancelled.
        controller.stop()
        stopAudioHardware()
        super.onCleared()
    }

    // ---------------------------------------------------------------- internals

    private fun begin(code: String) {
        // The service UUID comes from the code; the nonce is chosen by this phone alone.
        val uuid = SessionIdentity.uuidForCode(code)
        // nextInt(255) gives 0..254, so the nonce is 1..255 and never 0.
        val nonce = SecureRandom().nextInt(255) + 1
        processor.reset()
        resetHeadlineLatch()
        logLines.clear()
        recentSamples.clear()
        nearbySet.clear()
        sessionPackets = 0
        otherPackets = 0
        sawFirstPacket = false
        warnedSelf = false
        playedFound = false
        hapticState = null
        hapticCandidate = null
        radioHeld = false
        backgroundPaused = false
        active = true
        liveUuid = uuid
        // As a signed Byte, nonces above 127 wrap to negative values, for example 200 becomes -56.
        liveNonce = nonce.toByte()
        // liveCode holds the display format, which is what the UI and logs show.
        liveCode = SessionCodes.format(code)
        sessionStartedAt = SystemClock.elapsedRealtime()

        // The UI is fully reset before the controller starts, so its first status callbacks land
        // on a clean state.
        _ui.update {
            it.copy(
                screen = Screen.FINDING,
                sessionCode = liveCode,
                sessionUuid = uuid.toString(),
                nonce = nonce,
                advertiseStatus = "Starting",
                scanStatus = "Starting",
                reading = ProximityReading.searching(),
                sessionPackets = 0,
                otherPackets = 0,
                headline = "Initialising",
                banner = null,
                audioNote = null,
                paused = false,
                needsResume = false,
                copied = false,
                trendText = "Signal trend: not enough yet",
                nearbyUuids = emptyList(),
                logText = "",
                elapsedSeconds = 0
            )
        }
        log("session start code=${liveCode} uuid=$uuid nonce=$nonce")
        log(
            "thresholds veryClose>=${processor.veryCloseRssi} dBm strong>=${processor.veryCloseStrongRssi} " +
                "stale=${processor.staleMs}ms hold=${processor.liveMs}ms. Not metres. Not a direction."
        )
        // The radio starts last, after all state and logs for the new session exist.
        controller.start(uuid, liveNonce)
    }

    private fun tick() {
        val now = SystemClock.elapsedRealtime()

        // Refresh the radio state about once a second, on every screen.
        if (now - lastRadioRefresh > 1000) {
            // This runs on every screen, so the home screen flags stay current even without a
            // session.
            lastRadioRefresh = now
            refreshRadio()
        }
        // The copiedAt check skips the clear while no copy has happened yet.
        if (_ui.value.copied && copiedAt > 0 && now - copiedAt > 2500) {
            _ui.update { it.copy(copied = false) }
        }

        // Without a live, unpaused session, a tick only refreshes the radio and the copied flag.
        if (!active) return
        // Discovery stays stopped while the app is in the background.
        if (backgroundPaused) return

        val state = _ui.value

        // React to Bluetooth being switched off while a session is live.
        if (!state.bluetoothOn) {
            // Stops everything only on the first tick that sees Bluetooth off; later ticks just
            // return.
            if (!radioHeld) {
                radioHeld = true
                controller.stop()
                stopAudioHardware()
                processor.reset()
                resetHeadlineLatch()
                log("bluetooth turned off")
                _ui.update {
                    it.copy(
                        advertiseStatus = "Stopped",
                        scanStatus = "Stopped",
                        reading = ProximityReading.searching(),
                        needsResume = true,
                        headline = "Bluetooth unavailable",
                        trendText = "Signal trend: stopped",
                        banner = "Bluetooth turned off. Turn it on, then tap Resume."
                    )
                }
            }
            return
        }
        // Stays held until resumeRadio, begin or endSession clears it, even after Bluetooth comes
        // back.
        if (radioHeld) return

        val reading = processor.evaluate(now)
        // The first matching case wins. For example, advertising "Running" with scanning still
        // "Starting" shows "Initialising", and the latched proximity label appears only when both
        // are "Running" with no failure.
        val headline = when {
            state.needsResume -> state.headline
            state.advertiseStatus == "Permission denied" ||
                state.scanStatus == "Permission denied" -> "Permission denied"
            state.advertiseStatus.startsWith("Failed") -> "Advertise failed"
            state.scanStatus.startsWith("Failed") -> "Scan failed"
            state.advertiseStatus != "Running" || state.scanStatus != "Running" -> "Initialising"
            else -> latched(now, reading.state).label()
        }
        // Whole seconds since start, clamped so it is never negative.
        val elapsed = ((now - sessionStartedAt) / 1000).coerceAtLeast(0)

        // Follows the same failure order as the headline, so a failure banner is not overwritten
        // by a proximity hint.
        val banner = when {
            state.advertiseStatus.startsWith("Failed") ||
                state.scanStatus.startsWith("Failed") ||
                state.advertiseStatus == "Permission denied" ||
                state.scanStatus == "Permission denied" ||
                state.needsResume -> state.banner
            else -> bannerFor(state, reading, elapsed)
        }
        val trend = when {
            reading.state == ProximityState.SIGNAL_LOST -> "Signal trend: none. Readings are stale."
            reading.state == ProximityState.HOLDING -> "Signal trend: holding the last reading"
            else -> trendText(reading)
        }

        // Logs at most one RSSI line a second, and only while both radios run.
        if (state.advertiseStatus == "Running" && state.scanStatus == "Running" && now - lastRssiLogAt >= 1000) {
            lastRssiLogAt = now
            if (reading.smoothed != null) {
                log(
                    "rssi=${reading.raw} smooth=${reading.smoothed} age=${reading.lastHeardMillisAgo}ms " +
                        reading.state.label()
                )
            } else if (reading.state == ProximityState.SIGNAL_LOST) {
                log("signal lost age=${reading.lastHeardMillisAgo}ms")
            }
        }

        // Feedback uses the state snapshot taken at the start of this tick, before this tick's
        // update.
        driveFeedback(now, reading, state)

        // Publishes the reading, counters, nearby list and the whole log in one update.
        _ui.update {
            it.copy(
                reading = reading,
                headline = headline,
                banner = banner,
                sessionPackets = sessionPackets,
                otherPackets = otherPackets,
                trendText = trend,
                nearbyUuids = nearbySet.toList(),
                logText = logLines.joinToString("\n"),
                elapsedSeconds = elapsed
            )
        }
    }

    /**
     * Picks the explanatory banner for the current reading and packet counts.
     */
    private fun bannerFor(state: UiState, reading: ProximityReading, elapsed: Long): String? = when {
        // The first match wins. For example, with Location off and no packets after 12 s, the
        // Location message shows, because it is checked first from 3 s on.
        state.needsResume -> state.banner
        reading.state == ProximityState.SIGNAL_LOST ->
            "Signal lost — move to an open area or reconnect."
        reading.state == ProximityState.HOLDING ->
            "The last reading is still on screen. A short gap is normal. This is not a direction."
        !state.locationOn && elapsed >= 3 ->
            "Location services are off. ZalvoRo does not use GPS, but some phones hide Bluetooth results until Location is on."
        // No advertisements of any kind after 12 s points to scanning itself.
        state.scanStatus == "Running" && sessionPackets == 0 && otherPackets == 0 && elapsed >= 12 ->
            "Scan is running but this phone has seen no Bluetooth advertisements. Turn Location on, or move the phones closer and keep both apps open."
        // Other advertisements but no session packets after 8 s points to mismatched sessions.
        state.scanStatus == "Running" && sessionPackets == 0 && otherPackets > 0 && elapsed >= 8 ->
            "This phone sees other Bluetooth devices, not this session. Check that both codes and both UUIDs match, and that the other phone says Advertising: Running."
        reading.state == ProximityState.VERY_CLOSE ->
            "Strong, stable signal. This is not a measured distance."
        else -> null
    }

    private fun trendText(reading: ProximityReading): String {
        // Maps the processor's trend to the text shown under the headline.
        val base = when (reading.trend) {
            Trend.CLOSER -> "Signal trend: stronger"
            Trend.FARTHER -> "Signal trend: weaker"
            Trend.STABLE -> "Signal trend: holding"
            Trend.UNKNOWN -> "Signal trend: not enough yet"
        }
        // For example, CLOSER while unstable gives "Signal trend: stronger, unstable".
        return if (reading.unstable) "$base, unstable" else base
    }

    private fun driveFeedback(now: Long, reading: ProximityReading, state: UiState) {
        // Live means a smoothed value exists and the processor is neither stale nor holding.
        val liveSignal = reading.smoothed != null &&
            reading.state != ProximityState.SIGNAL_LOST &&
            reading.state != ProximityState.HOLDING

        if (!liveSignal) {
            // Without a live signal any tone stops, and the confirm tone is armed again.
            playedFound = false
            try { tone?.stopTone() } catch (_: RuntimeException) { /* ignore */ }
        }

        // Haptics. Debounced so a flickering boundary cannot rattle the motor.
        if (state.hapticsOn) {
            // A new state starts the debounce clock; a state that keeps repeating keeps its start
            // time.
            if (reading.state != hapticCandidate) {
                hapticCandidate = reading.state
                hapticCandidateSince = now
            }
            // Signal loss, very close and the first state after a reset act at once; other changes
            // must stay unchanged for 600 ms. For example, GETTING_CLOSER first seen at t vibrates
            // at t+600 if it is still the state then.
            val urgent = reading.state == ProximityState.SIGNAL_LOST ||
                reading.state == ProximityState.VERY_CLOSE ||
                hapticState == null
            if (reading.state != hapticState && (urgent || now - hapticCandidateSince >= 600)) {
                // Only these states vibrate; any other state still becomes hapticState, so
                // returning from it counts as a change.
                if (reading.state == ProximityState.GETTING_CLOSER ||
                    reading.state == ProximityState.GETTING_FARTHER ||
                    reading.state == ProximityState.VERY_CLOSE ||
                    reading.state == ProximityState.SIGNAL_LOST ||
                    reading.state == ProximityState.FRIEND_DETECTED
                ) {
                    // VERY_CLOSE gets the double pulse; the other listed states get a short tap.
                    vibrate(reading.state == ProximityState.VERY_CLOSE)
                }
                hapticState = reading.state
            }
        }

        // Audio.
        if (!state.audioOn) {
            // Updates only when a note is present, so ticks with audio off do not emit new states.
            _ui.update { if (it.audioNote != null) it.copy(audioNote = null) else it }
            return
        }
        // The ringer mode and media volume are checked on every tick, so the note follows changes
        // made outside the app.
        val block = audioBlockReason()
        if (block != null) {
            try { tone?.stopTone() } catch (_: RuntimeException) { /* ignore */ }
            // The note is written only when it changes.
            if (state.audioNote != block) _ui.update { it.copy(audioNote = block) }
            return
        }
        if (state.audioNote != null) _ui.update { it.copy(audioNote = null) }

        val smoothed = reading.smoothed
        if (!liveSignal || smoothed == null) return

        // VERY_CLOSE plays one confirm tone and then no clicks until the state changes.
        if (reading.state == ProximityState.VERY_CLOSE) {
            if (!playedFound) {
                playedFound = true
                try {
                    ensureTone()?.startTone(ToneGenerator.TONE_CDMA_CONFIRM, 180)
                } catch (_: RuntimeException) { /* ignore */ }
            }
            return
        }
        // Any other live state arms the confirm tone again for the next VERY_CLOSE.
        playedFound = false

        // Clicks are spaced by clickInterval of the smoothed RSSI, checked each 100 ms tick.
        if (now >= nextClickAt) {
            try {
                ensureTone()?.startTone(ToneGenerator.TONE_PROP_BEEP, 35)
            } catch (_: RuntimeException) { /* ignore */ }
            nextClickAt = now + clickInterval(smoothed)
        }
    }

    /** Stronger signal, faster clicks. In this app that is Bluetooth RSSI only. */
    private fun clickInterval(smoothed: Int): Long {
        // Maps -95..-50 dBm linearly onto 1100..100 ms. For example, -72 gives t = 23/45 ≈ 0.511
        // and an interval of 1100 - 511 = 589 ms; readings of -50 dBm or stronger give 100 ms.
        val clamped = smoothed.coerceIn(-95, -50)
        val t = (clamped + 95).toDouble() / 45.0
        return (1100L - (t * 1000L).toLong()).coerceIn(100L, 1100L)
    }

    private fun audioBlockReason(): String? {
        val am = getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return when {
            // Any ringer mode other than normal blocks sound, even though the tones play on the
            // media stream.
            am.ringerMode != AudioManager.RINGER_MODE_NORMAL -> "Phone ringer is muted. Sound is off."
            am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 -> "Media volume is 0. Turn it up to hear clicks."
            else -> null
        }
    }

    private fun vibrate(strong: Boolean) {
        try {
            val v = vibrator() ?: return
            if (!v.hasVibrator()) return
            if (strong) {
                // A waveform with no delay, 40 ms on, 70 ms off, 40 ms on; -1 means it plays once.
                v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 40, 70, 40), -1))
            } else {
                v.vibrate(VibrationEffect.createOneShot(28, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (_: Exception) {
            // Vibration failures are ignored.
        }
    }

    private fun vibrator(): Vibrator? {
        val app = getApplication<Application>()
        // From Android 12 (S) the vibrator comes from VibratorManager; older versions use the
        // Vibrator service.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            app.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            app.getSystemService(Vibrator::class.java)
        }
    }

    private fun ensureTone(): ToneGenerator? {
        // If construction fails, tone stays null, no sound plays, and the next call tries again.
        if (tone == null) {
            tone = try {
                // Media stream at volume 80 on ToneGenerator's 0..100 scale.
                ToneGenerator(AudioManager.STREAM_MUSIC, 80)
            } catch (_: RuntimeException) {
                null
            }
        }
        return tone
    }

    private fun stopAudioHardware() {
        // Each step catches its own RuntimeException, so a failed stop still releases the
        // generator.
        try { tone?.stopTone() } catch (_: RuntimeException) { /* ignore */ }
        try { tone?.release() } catch (_: RuntimeException) { /* ignore */ }
        tone = null
        // Resetting nextClickAt lets the first click after a restart play at once.
        nextClickAt = 0L
        playedFound = false
    }

    /**
     * Hold the headline for around 0.9s so one noisy packet cannot flip the screen
     * between two states on consecutive 100ms ticks. Signal loss, holding, searching
     * and very close are shown at once.
     */
    private fun latched(now: Long, raw: ProximityState): ProximityState {
        // For example, with GETTING_CLOSER shown, GETTING_FARTHER first seen at t=0 keeps
        // GETTING_CLOSER through t=800 and shows GETTING_FARTHER from t=900, provided each tick in
        // between also reported it.
        val immediate = raw == ProximityState.SIGNAL_LOST ||
            raw == ProximityState.HOLDING ||
            raw == ProximityState.SEARCHING ||
            raw == ProximityState.VERY_CLOSE
        // After a reset the first state is shown at once, and the latch follows it.
        if (immediate || shownState == null) {
            shownState = raw
            pendingState = raw
            pendingSince = now
            return raw
        }
        if (raw != shownState) {
            // A different new candidate restarts the 900 ms wait.
            if (raw != pendingState) {
                pendingState = raw
                pendingSince = now
                // shownState is non-null here, because the null case returned above.
                return shownState!!
            }
            if (now - pendingSince >= 900) {
                shownState = raw
            }
            return shownState!!
        }
        // When the raw state matches the shown one, the pending candidate is dropped, so a brief
        // flicker has to start its wait over.
        pendingState = raw
        pendingSince = now
        return raw
    }

    private fun resetHeadlineLatch() {
        // After a reset, the next state passed to latched() is shown at once.
        shownState = null
        pendingState = null
        pendingSince = 0L
    }

    private fun log(line: String) {
        val now = SystemClock.elapsedRealtime()
        // Stamps lines with seconds since session start, or 0.0 before any session.
        val sec = if (sessionStartedAt == 0L) 0.0 else (now - sessionStartedAt) / 1000.0
        // The stamp is padded to width 6, for example "  12.3s  first session packet ...".
        logLines.addLast("${"%6.1f".format(sec)}s  $line")
        while (logLines.size > 180) logLines.removeFirst()
        // Each log line republishes the whole log, so the screen sees it before the next tick.
        _ui.update { it.copy(logText = logLines.joinToString("\n")) }
    }
}

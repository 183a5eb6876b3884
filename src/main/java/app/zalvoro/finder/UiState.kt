package app.zalvoro.finder

import app.zalvoro.finder.logic.ProximityReading

/** Immutable UI state. */
data class UiState(
    val screen: Screen = Screen.HOME,
    val hasAdapter: Boolean = true,
    val bluetoothOn: Boolean = false,
    val canAdvertise: Boolean = false,
    val codeInput: String = "",
    val sessionCode: String = "",
    val sessionUuid: String = "",
    val nonce: Int = 0,
    val advertiseStatus: String = "Stopped",
    val scanStatus: String = "Stopped",
    val reading: ProximityReading = ProximityReading.searching(),
    val sessionPackets: Int = 0,
    val otherPackets: Int = 0,
    val audioOn: Boolean = false,
    val hapticsOn: Boolean = false,
    val audioNote: String? = null,
    val banner: String? = null,
    val headline: String = "ZalvoRo",
    val trendText: String = "Signal trend: not enough yet",
    val copied: Boolean = false,
    /** True while the session is paused in the background. */
    val paused: Boolean = false,
    /** True when there's a paused session the user can resume. */
    val needsResume: Boolean = false,
    /** Device info. */
    val model: String = "",
    val androidVersion: String = "",
    val sdk: Int = 0,
    /** UUIDs seen on nearby advertisers. */
    val nearbyUuids: List<String> = emptyList(),
    /** Diagnostic log text. */
    val logText: String = "",
    val locationOn: Boolean = true,
    val hasLocationPermission: Boolean = false,
    /** Elapsed time in seconds. */
    val elapsedSeconds: Long = 0L,
    val versionName: String = "0.2.0"
)

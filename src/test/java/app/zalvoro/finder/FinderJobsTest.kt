package app.zalvoro.finder

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.zalvoro.finder.logic.SessionIdentity
import app.zalvoro.finder.logic.record
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers

/** The jobs of JOBS.md, run from MainActivity with the real view model, BleController and Permissions. */
@RunWith(RobolectricTestRunner::class)
class FinderJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** AndroidViewModelFactory keeps the first test's Application in a static; each test has its own. */
    @After
    fun forgetApplication() = ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner)
    private val ui get() = rule.activity.vm.ui.value

    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
        idle(200)
    }

    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private val bluetoothPermissions =
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    private fun ready() {
        grant(*bluetoothPermissions)
        shadowOf(adapter).setEnabled(true)
        idle(1_100)
    }

    private fun host() {
        ready()
        click("Find a friend")
    }

    /** Answers the pending runtime permission request. */
    private fun answerPermissions(granted: Boolean) {
        val request = shadowOf(rule.activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
        idle(200)
    }

    /** Answers the pending activity start (enable Bluetooth, the QR scanner). */
    private fun answerActivity(code: Int, data: Intent?) {
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started.intent, code, data) }
        idle(200)
    }

    private fun packet(rssi: Int, uuid: UUID = UUID.fromString(ui.sessionUuid), nonce: Byte = (ui.nonce + 1).toByte()) {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val result = ScanResult(device, ScanRecord.parseFromBytes(record(uuid, nonce)), rssi, SystemClock.elapsedRealtimeNanos())
        scanner.scanCallbacks.toList().forEach { it.onScanResult(1, result) }
        idle(150)
    }

    @Test
    fun homeShowsStatusAndButtons() {
        idle()
        assertTrue(shows("ZalvoRo") && shows("Bluetooth off") && shows("Location services", true))
        assertTrue(shows("Find a friend") && shows("Join by QR or code") && shows("Two-phone test checklist"))
        assertTrue(shows("Proof of concept 0.2.0", true))
        shadowOf(adapter).setEnabled(true)
        idle(1200)
        assertTrue(shows("Bluetooth on") && shows("Advertising: available"))
    }

    @Test
    fun checklistOpensAndGoesBack() {
        click("Two-phone test checklist")
        rule.onAllNodes(SemanticsMatcher("checklist item") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("^\\d+\\. ").containsMatchIn(it.text) }
        }).assertCountEquals(11)
        click("Back")
        assertTrue(shows("Find a friend"))
        click("Two-phone test checklist")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        idle(200)
        assertTrue(shows("Find a friend"))
    }

    @Test
    fun hostChecksPrerequisitesThenAdvertisesAndScans() {
        click("Find a friend")
        answerPermissions(granted = false)
        assertEquals("Permission denied", ui.headline)
        assertTrue(shows("ZalvoRo needs Bluetooth permission", true))

        grant(*bluetoothPermissions)
        click("Find a friend")
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(rule.activity).peekNextStartedActivityForResult().intent.action)
        answerActivity(Activity.RESULT_CANCELED, null)
        assertTrue(shows("Bluetooth is off. Turn it on, then try again."))

        // Accepting the enable request turns Bluetooth on and goes on to the session.
        click("Find a friend")
        shadowOf(adapter).setEnabled(true)
        answerActivity(Activity.RESULT_OK, null)
        val code = ui.sessionCode
        assertTrue(code.matches(Regex("[A-Z2-9]{4}-[A-Z2-9]{4}")))
        assertTrue(shows(code) && shows("UUID: ${SessionIdentity.uuidForCode(code)}") && shows("Nonce: ${ui.nonce}"))
        assertTrue(shows("Advertise: Running") && shows("Scan: Running"))
        assertEquals(1, scanner.scanCallbacks.size)
    }

    @Test
    fun joinByTypedCode() {
        ready()
        click("Join by QR or code")
        rule.onNode(hasSetTextAction()).performTextReplacement("abcd-efg")
        idle()
        assertTrue(shows("ABCDEFG"))
        rule.onNodeWithText("Start finding").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("abcd-efgh")
        idle()
        assertTrue(shows("ABCDEFGH"))
        rule.onNodeWithText("Start finding").assertIsEnabled()
        click("Start finding")
        assertEquals("ABCD-EFGH", ui.sessionCode)
        assertEquals(SessionIdentity.uuidForCode("ABCDEFGH").toString(), ui.sessionUuid)
    }

    @Test
    fun joinByQr() {
        ready()
        click("Join by QR or code")
        click("Scan QR")
        answerPermissions(granted = false)
        assertTrue(shows("Camera permission is needed to scan. You can still type the code."))

        grant(Manifest.permission.CAMERA)
        click("Scan QR")
        answerActivity(Activity.RESULT_CANCELED, null)
        assertEquals(Screen.JOIN, ui.screen)
        click("Scan QR")
        answerActivity(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "hello"))
        assertTrue(shows("That QR is not a ZalvoRo session code."))
        click("Scan QR")
        answerActivity(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "zalvoro:WXYZ2345"))
        assertEquals(Screen.FINDING, ui.screen)
        assertEquals(SessionIdentity.uuidForCode("WXYZ2345").toString(), ui.sessionUuid)
    }

    @Test
    fun liveReadingFromSessionPackets() {
        host()
        packet(-70)
        packet(-70)
        // The headline latch holds a new state for 0.9 s.
        idle(1_000)
        assertTrue(shows("Friend detected") && shows("-70 dBm"))
        packet(-30, nonce = ui.nonce.toByte())
        assertEquals(2, ui.sessionPackets)
        packet(-40)
        packet(-40)
        assertTrue(shows("Very close"))
        idle(8_100)
        assertTrue(shows("Signal lost") && shows("No live reading"))
    }

    @Test
    fun otherDevicesAreCounted() {
        host()
        val other = UUID.randomUUID()
        packet(-60, uuid = other)
        assertEquals(0, ui.sessionPackets)
        assertTrue(shows("Other packets (not shown): 1") && shows(other.toString()))
        idle(8_000)
        assertTrue(shows("This phone sees other Bluetooth devices", true))
    }

    @Test
    fun soundAndHaptics() {
        host()
        ShadowToneGenerator.reset()
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        packet(-70)
        packet(-70)
        idle(300)
        assertTrue(shows("Media volume is 0. Turn it up to hear clicks.") && ShadowToneGenerator.getPlayedTones().isEmpty())
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        idle(300)
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        // Friend detected must hold 0.6 s before it vibrates once, 28 ms.
        idle(700)
        val vibrator = app.getSystemService(android.os.VibratorManager::class.java)!!.defaultVibrator
        assertEquals(28L, shadowOf(vibrator).milliseconds)
    }

    @Test
    fun copyDiagnostics() {
        host()
        click("Copy diagnostics")
        val text = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(text.contains("code: ${ui.sessionCode}") && text.contains("uuid: ${ui.sessionUuid}") && text.contains("nonce: ${ui.nonce}"))
        assertTrue(shows("Copied. Paste it back into the chat."))
        idle(2_700)
        assertTrue(!shows("Copied. Paste it back into the chat."))
    }

    @Test
    fun endSessionAndFindSomeoneElse() {
        host()
        val first = ui.sessionCode
        click("End session")
        assertTrue(shows("Session ended"))
        assertEquals("Stopped", ui.advertiseStatus)
        assertEquals("Stopped", ui.scanStatus)
        assertTrue(scanner.scanCallbacks.isEmpty())
        click("Find someone else")
        assertNotEquals(first, ui.sessionCode)
        assertEquals("Running", ui.scanStatus)
    }

    @Test
    fun backgroundPausesDiscovery() {
        host()
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        idle(200)
        assertEquals("Paused", ui.headline)
        assertTrue(scanner.scanCallbacks.isEmpty())
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        idle(200)
        assertEquals(1, scanner.scanCallbacks.size)
        assertEquals("Running", ui.advertiseStatus)
    }

    @Test
    fun radioTrouble() {
        host()
        shadowOf(adapter).setEnabled(false)
        idle(1_200)
        assertTrue(shows("Bluetooth unavailable") && shows("Resume"))
        shadowOf(adapter).setEnabled(true)
        idle(1_100)
        click("Resume")
        assertEquals("Running", ui.scanStatus)
        assertEquals("Running", ui.advertiseStatus)
        click("End session")

        // In airplane mode Robolectric's adapter stays on but gives no LE advertiser.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        click("Find someone else")
        assertTrue(shows("Advertise failed") && shows("This phone cannot advertise", true))
    }
}

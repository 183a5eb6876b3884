package app.zalvoro.finder

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import app.zalvoro.finder.ble.Permissions
import app.zalvoro.finder.logic.SessionCodes
import app.zalvoro.finder.ui.ZalvoRoApp
import app.zalvoro.finder.ui.ZalvoRoTheme
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Hosts the Compose UI, the camera QR scan, and the Bluetooth prerequisite chain.
 *
 * Bluetooth can be missing (no adapter), switched off (must be enabled), or
 * permission-denied (scanner/advertiser won't work). Each is reported to the view model
 * rather than failing opaquely. [locationPerm] re-checks the radio state once the user
 * answers the location request.
 */
class MainActivity : ComponentActivity() {
    internal val vm: FinderViewModel by viewModels()

    /** Action that should run once every prerequisite below is satisfied. */
    private var pending: (() -> Unit)? = null

    // Ask for missing permissions once per gesture; if they are still missing afterwards,
    // the denied state is surfaced.
    private var askedPerm = false

    // One-shot guard: prompt the system enable-Bluetooth dialog once per gesture.
    private var askedBt = false

    /** Result of the runtime permission request; re-checks the prerequisite chain. */
    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { proceed() }

    /**
     * Result of the system "enable Bluetooth?" dialog. OK → re-check everything. Cancel → surface
     * the off state instead of forcing it.
     */
    private val enableBt =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { vm.refreshRadio(); proceed() }

    /**
     * Runtime location request. Result re-checks so the location banner disappears the moment
     * the user grants it.
     */
    internal val locationPerm =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { vm.refreshRadio() }

    /** Runtime result of the camera permission request. */
    private val cameraPerm =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchScan() else vm.rejectScan("Camera permission is needed to scan. You can still type the code.")
        }

    /** Result of the QR scanner; validates, fills, and auto-joins. */
    private val scanQr = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents
        // A cancelled scan gives no contents; nothing is reported in that case.
        if (raw.isNullOrBlank()) return@registerForActivityResult
        // Null means the scanned text is not a session code.
        val code = SessionCodes.fromScan(raw)
        if (code == null) {
            vm.rejectScan("That QR is not a ZalvoRo session code.")
        } else {
            vm.setCodeInput(code)
            // Joining after a scan waits for the same Bluetooth prerequisites as a manual join.
            ensure { vm.joinCurrent() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the app is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            ZalvoRoTheme {
                ZalvoRoApp(
                    vm = vm,
                    onFind = { ensure { vm.host() } },
                    onJoin = { ensure { vm.showJoin() } },
                    onSubmitJoin = { ensure { vm.joinCurrent() } },
                    onScan = { startScan() },
                    onResume = { ensure { vm.resumeRadio() } },
                    onOpenLocationSettings = {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    },
                    onRequestLocationPermission = {
                        locationPerm.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    },
                    onOpenAppSettings = {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                    },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-check the radio state on return so changes made in System Settings show right away.
        vm.refreshRadio()
        vm.resumeFromBackground()
    }

    // Configuration changes recreate the activity; only pause when really going to the background.
    override fun onStop() {
        if (!isChangingConfigurations) vm.pauseForBackground()
        super.onStop()
    }

    internal fun startScan() {
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        // If the camera permission is granted, its result callback starts the scan; otherwise the
        // user is told to type the code instead.
        if (granted) launchScan() else cameraPerm.launch(Manifest.permission.CAMERA)
    }

    private fun launchScan() {
        val opts = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Point at the code on your friend's ZalvoRo screen")
            setBeepEnabled(false)
            setOrientationLocked(true)
        }
        scanQr.launch(opts)
    }

    /** Run [action] only after permission, the adapter, and the Bluetooth switch are all good. */
    internal fun ensure(action: () -> Unit) {
        // A new gesture replaces any earlier pending action and resets both guards, so each
        // gesture gets at most one permission prompt and one enable prompt.
        pending = action
        askedBt = false
        askedPerm = false
        proceed()
    }

    private fun proceed() {
        // With no pending action, late permission or enable-dialog results fall through here and
        // do nothing.
        val action = pending ?: return
        val adapter =
            (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // A device without an adapter cannot be fixed by any prompt, so the action is dropped at
        // once.
        if (adapter == null) {
            pending = null
            vm.onBluetoothMissing()
            return
        }
        // Permission first: reading the adapter state needs BLUETOOTH_CONNECT on API 31+,
        // so querying it before the runtime grant would throw SecurityException.
        val missing = Permissions.missing(this)
        if (missing.isNotEmpty()) {
            // Second pass after the request came back with permissions still missing, so stop
            // asking and report the denial instead of looping.
            if (askedPerm) {
                pending = null
                askedPerm = false
                vm.onPermissionDenied()
                return
            }
            askedPerm = true
            // Returns now; the result callback calls proceed() again to continue the chain.
            permissions.launch(missing.toTypedArray())
            return
        }
        val enabled = try {
            adapter.isEnabled
        } catch (e: SecurityException) {
            // Reading the adapter state was refused; treat it as a denied permission.
            pending = null
            vm.onPermissionDenied()
            return
        }
        if (!enabled) {
            // The user already saw the enable dialog and Bluetooth is still off, so give up for
            // this gesture.
            if (askedBt) {
                pending = null
                askedBt = false
                vm.onBluetoothOff()
                return
            }
            askedBt = true
            try {
                // Launching the enable request can itself throw SecurityException when the connect
                // permission is not held.
                enableBt.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } catch (e: SecurityException) {
                pending = null
                vm.onPermissionDenied()
            }
            return
        }
        // Cleared before running so a later callback cannot run the same action twice, and an
        // action that calls ensure() keeps its own new pending action.
        pending = null
        action()
    }
}

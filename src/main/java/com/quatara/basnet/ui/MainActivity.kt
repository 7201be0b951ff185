/*
 * Entry activity that builds the Wi-Fi and BLE scanners, takes the data store from BasNetApp and
 * renders MainContent inside BasNetTheme. Before composing, it requests any missing runtime
 * permissions and calls NetMeterService.startIfEnabled. MainContent registers a callback through
 * onPermissionCallback, and the permission launcher runs it once the user answers.
 */
package com.quatara.basnet.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.quatara.basnet.BasNetApp
import com.quatara.basnet.platform.ble.BleScanner
import com.quatara.basnet.platform.service.NetMeterService
import com.quatara.basnet.platform.wifi.AndroidWifiScanner
import com.quatara.basnet.ui.theme.BasNetTheme

class MainActivity : ComponentActivity() {

    private lateinit var wifiScanner: AndroidWifiScanner
    private lateinit var bleScanner: BleScanner
    /**
     * Set only by MainContent; while it is still null, a permission result triggers nothing.
     */
    private var permissionCallback: (() -> Unit)? = null

    /**
     * This is a field initializer because launchers must be registered before the activity starts.
     * The grant map is ignored, so the callback runs whether permissions were granted or denied.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ -> permissionCallback?.invoke() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        wifiScanner = AndroidWifiScanner(this)
        bleScanner  = BleScanner(this)
        val dataStore = (application as BasNetApp).dataStore

        checkAndRequestPermissions()
        // Start background network monitor
        NetMeterService.startIfEnabled(this)

        val navToAbout = intent?.getBooleanExtra("NAV_TO_ABOUT", false) ?: false
        // An intent whose NAV_TO_ABOUT extra is true opens MainContent on tab 7; any other intent
        // opens tab 0.
        val startTab = if (navToAbout) 7 else 0

        setContent {
            BasNetTheme {
                MainContent(
                    wifiScanner          = wifiScanner,
                    bleScanner           = bleScanner,
                    dataStore            = dataStore,
                    startTab             = startTab,
                    onPermissionCallback = { cb -> permissionCallback = cb }
                )
            }
        }
    }

    private fun checkAndRequestPermissions() {
        // Newer permissions are added only on API levels that define them: notifications and
        // nearby Wi-Fi from 33, Bluetooth scan and connect from 31.
        val perms = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.READ_PHONE_STATE)
            // Android 13+ runtime notification permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
                add(Manifest.permission.NEARBY_WIFI_DEVICES)
            }
            // Android 12+ nearby devices (BLE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
        val missing = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // If everything is already granted, no dialog is shown and the permission callback is not
        // invoked.
        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }
}

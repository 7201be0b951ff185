/*
 * Entry activity that builds the Wi-Fi and BLE scanners, takes the data store from BasNetApp and
 * renders MainContent inside BasNetTheme. Before composing, it requests any missing runtime
 * permissions and calls MonitorService.startIfEnabled. MainContent registers a callback through
 * registerPermissionCallback, and the permission launcher runs it once the user answers.
 */
package com.quatara.basnet.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.quatara.basnet.BasNetApp
import com.quatara.basnet.R
import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.store.DataStore
import com.quatara.basnet.platform.ble.BleScanner
import com.quatara.basnet.platform.service.MonitorService
import com.quatara.basnet.platform.service.PeerServerService
import com.quatara.basnet.platform.state.AppTaskController
import com.quatara.basnet.platform.updater.AppUpdateInfo
import com.quatara.basnet.platform.updater.UpdateChecker
import com.quatara.basnet.platform.wifi.AndroidWifiScanner
import com.quatara.basnet.ui.screens.AboutScreen
import com.quatara.basnet.ui.screens.ChannelsScreen
import com.quatara.basnet.ui.screens.DevicesScreen
import com.quatara.basnet.ui.screens.NetworksScreen
import com.quatara.basnet.ui.screens.OverviewScreen
import com.quatara.basnet.ui.screens.ScenariosScreen
import com.quatara.basnet.ui.screens.SpeedScreen
import com.quatara.basnet.ui.screens.ToolsScreen
import com.quatara.basnet.ui.theme.BasNetTheme
import com.quatara.basnet.ui.theme.bgDark
import com.quatara.basnet.ui.theme.blueAccent
import com.quatara.basnet.ui.theme.borderDark
import com.quatara.basnet.ui.theme.cardDark
import com.quatara.basnet.ui.theme.statusGreen
import com.quatara.basnet.ui.theme.surfaceDark
import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
        MonitorService.startIfEnabled(this)

        val navToAbout = intent?.getBooleanExtra("NAV_TO_ABOUT", false) ?: false
        // An intent whose NAV_TO_ABOUT extra is true opens MainContent on tab 7; any other intent
        // opens tab 0.
        val startTab = if (navToAbout) 7 else 0

        setContent {
            BasNetTheme {
                MainContent(
                    scanner                    = wifiScanner,
                    bleScanner                 = bleScanner,
                    dataStore                  = dataStore,
                    initialTab                 = startTab,
                    registerPermissionCallback = { cb -> permissionCallback = cb }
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

/*
 * Hosts the app's top-level navigation shell: a side rail for widths of at least 600 dp, a bottom
 * bar otherwise, and a selected tab index routed to one of eight screens. MainContent owns the tab
 * index and the latest WifiStatus and ScanAnalysis. A three-second polling loop and an on-demand
 * refresh lambda both fill those values from the scanner. Global state from UpdateChecker and
 * AppTaskController is collected as Compose state, so an update flag or a running background task
 * recomposes the header, the navigation and a tap-to-open banner. Both layouts pass the same
 * values and callbacks into ScreenContent, whose when-branches must stay in step with the order of
 * the navigation items.
 */

/**
 * One navigation entry. Its position in the items list, not any field, is the tab index that
 * ScreenContent and the hard-coded indices below rely on.
 */
data class NavItem(
    val title: String,
    val icon: ImageVector
)

/**
 * Root composable that keeps the shared UI state, runs the polling and the update check, and lays
 * out the header, the banner and the current screen. initialTab seeds the selection only on first
 * composition, because it goes through remember. registerPermissionCallback is called once with
 * the refresh lambda so the caller can trigger a reload later; its default does nothing.
 */
@Composable
fun MainContent(
    scanner: AndroidWifiScanner,
    bleScanner: BleScanner,
    dataStore: DataStore,
    initialTab: Int = 0,
    registerPermissionCallback: (() -> Unit) -> Unit = { }
) {
    // Held above the layout branch, so switching between the rail and bottom-bar layouts keeps the
    // current tab while MainContent stays composed. Valid values are 0 to 7; any other value makes
    // ScreenContent draw nothing.
    var selectedTab by remember { mutableIntStateOf(initialTab) }
    var wifiStatus by remember { mutableStateOf(WifiStatus()) }
    var scanAnalysis by remember { mutableStateOf(ScanAnalysis()) }
    // These two flags record only the last toggle made through this UI and start false on each new
    // composition. They are not read back from MonitorService or PeerServerService.
    var isMonitoringServiceRunning by remember { mutableStateOf(false) }
    var isPeerServerServiceRunning by remember { mutableStateOf(false) }
    
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp
    // Read from the current configuration on each composition, so a width change recomposes into
    // the other layout. Exactly 600 dp counts as wide.
    val isTabletOrLandscape = screenWidthDp >= 600
    val context = LocalContext.current

    // Observe global background update repository
    val updateInfo by UpdateChecker.updateState.collectAsState()
    val isCheckingUpdates by UpdateChecker.isChecking.collectAsState()

    // Observe global background task status from AppTaskController
    val isLanScanning by AppTaskController.isLanScanning.collectAsState()
    val lanScanProgress by AppTaskController.lanScanProgress.collectAsState()
    val isSpeedTesting by AppTaskController.isSpeedTesting.collectAsState()
    val speedStatusText by AppTaskController.speedStatusText.collectAsState()
    val isScenarioRunning by AppTaskController.isScenarioRunning.collectAsState()
    val isRunningDiag by AppTaskController.isRunningDiag.collectAsState()

    // Does one on-demand pass: reads the status, records it as a telemetry sample, then reloads
    // the analysis with false, in the same order as the polling loop. Only the first instance is
    // handed to registerPermissionCallback. Because it captures the remembered state holders, its
    // writes still reach the values the UI reads after later recompositions.
    val refreshCurrentState: () -> Unit = {
        scope.launch {
            val status = scanner.getStatus()
            wifiStatus = status
            AppTaskController.recordTelemetrySample(status)
            scanAnalysis = scanner.getScanAnalysis(false)
        }
    }

    // Keyed on Unit, so the callback is registered once when MainContent enters composition and
    // not again on recomposition. onDispose does no cleanup.
    DisposableEffect(Unit) {
        registerPermissionCallback(refreshCurrentState)
        onDispose { }
    }

    // Background silent update checker initialized on start up
    LaunchedEffect(Unit) {
        // Runs once on entry. Checks the user starts later go through onCheckUpdates instead.
        UpdateChecker.checkAndNotifyIfAvailable(context)
    }

    // Polls until MainContent leaves composition, which cancels the coroutine and ends the loop.
    // Each pass reads the status, records it as a telemetry sample, reloads the analysis with
    // false, and then waits 3000 ms. Values therefore refresh about every three seconds plus the
    // time the scanner calls take.
    LaunchedEffect(Unit) {
        while (true) {
            val currentStatus = scanner.getStatus()
            wifiStatus = currentStatus
            AppTaskController.recordTelemetrySample(currentStatus)
            scanAnalysis = scanner.getScanAnalysis(false)
            delay(3000L)
        }
    }

    // The order fixes the tab indices: Signal 0, Scan 1, Channels 2, Devices 3, Speed 4, Scenarios
    // 5, Tools 6, About 7. Reordering needs matching changes in ScreenContent, the banner targets
    // and the index 7 checks.
    val items = listOf(
        NavItem("Signal", Icons.Default.Wifi),
        NavItem("Scan", Icons.Default.Radar),
        NavItem("Channels", Icons.Default.BarChart),
        NavItem("Devices", Icons.Default.Hub),
        NavItem("Speed", Icons.Default.Speed),
        NavItem("Scenarios", Icons.Default.PlayCircleOutline),
        NavItem("Tools", Icons.Default.Build),
        NavItem("About", Icons.Default.Info)
    )

    // Picks at most one banner. The first running task whose own tab is not already shown wins,
    // checked in the order LAN scan, speed test, scenario, diagnostic. For example, with a LAN
    // scan and a speed test both running and tab 3 open, the LAN case is skipped and the speed
    // banner pointing to tab 4 appears. The Int in the pair is the tab the banner opens.
    val backgroundTaskBanner: Pair<String, Int>? = when {
        isLanScanning && selectedTab != 3 -> {
            // Truncates rather than rounds, so a progress of 0.456 shows 45%.
            val progressPct = (lanScanProgress * 100).toInt()
            "LAN Subnet Discovery Running ($progressPct%) — Tap to view" to 3
        }
        isSpeedTesting && selectedTab != 4 -> {
            // Falls back to a fixed label when the controller has no status text yet.
            val label = speedStatusText.ifEmpty { "Speed Test Running" }
            "$label — Tap to view" to 4
        }
        isScenarioRunning && selectedTab != 5 -> {
            "Scenario Plan Executing in Background — Tap to view" to 5
        }
        isRunningDiag && selectedTab != 0 -> {
            "9-Step Diagnostic Ladder Running — Tap to view" to 0
        }
        else -> null
    }

    // Comparing with true maps a null updateInfo to false.
    val hasUpdate = updateInfo?.isAvailable == true

    // Both branches build the same header, banner and ScreenContent with identical arguments. A
    // change to one branch's callbacks needs the same change in the other.
    if (isTabletOrLandscape) {
        // --- MULTI-PANE LANDSCAPE / TABLET LAYOUT ---
        Row(
            modifier = Modifier.fillMaxSize().background(bgDark)
        ) {
            // High-contrast side navigation rail
            NavigationRail(
                modifier = Modifier.fillMaxHeight(),
                containerColor = surfaceDark,
                contentColor = textSecondary
            ) {
                // Each rail item's index is its tab index, so selection is by position in items.
                items.forEachIndexed { index, item ->
                    NavigationRailItem(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        icon = {
                            Icon(item.icon, contentDescription = item.title)
                        },
                        label = {
                            Text(item.title, fontSize = 10.sp)
                        },
                        colors = NavigationRailItemDefaults.colors(
                            selectedIconColor = Color.White,
                            selectedTextColor = blueAccent,
                            indicatorColor = Color(0xFF2563EB),
                            unselectedIconColor = textSecondary,
                            unselectedTextColor = textSecondary
                        )
                    )
                }
            }
            
            // Main viewing space with top informational header row
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // Tapping the logo block or the About button jumps to tab 7, the About entry in
                // items.
                CmsgTopHeaderBar(
                    status = wifiStatus,
                    isAboutSelected = selectedTab == 7,
                    hasUpdate = hasUpdate,
                    onClickAbout = { selectedTab = 7 }
                )
                // Destructures the pair into the label and the target tab. No banner row is
                // composed when no task qualifies.
                backgroundTaskBanner?.let { (text, targetIdx) ->
                    BackgroundTaskBanner(text = text, onClick = { selectedTab = targetIdx })
                }
                // weight(1f) gives the screen all the height left after the header and the banner.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The monitor and peer-server toggles set the local flag first, then start or
                    // stop the service with the activity context. onCheckUpdates launches the
                    // check in MainContent's scope, so it is cancelled if MainContent leaves
                    // composition. onRefresh is the same refreshCurrentState lambda given to the
                    // permission callback.
                    ScreenContent(
                        index = selectedTab,
                        status = wifiStatus,
                        analysis = scanAnalysis,
                        scanner = scanner,
                        bleScanner = bleScanner,
                        dataStore = dataStore,
                        isMonitorRunning = isMonitoringServiceRunning,
                        onToggleMonitor = { active ->
                            isMonitoringServiceRunning = active
                            if (active) MonitorService.start(context) else MonitorService.stop(context)
                        },
                        isPeerServerRunning = isPeerServerServiceRunning,
                        onTogglePeerServer = { active ->
                            isPeerServerServiceRunning = active
                            if (active) PeerServerService.start(context) else PeerServerService.stop(context)
                        },
                        updateInfo = updateInfo,
                        isCheckingUpdates = isCheckingUpdates,
                        onCheckUpdates = { scope.launch { UpdateChecker.checkAndNotifyIfAvailable(context) } },
                        onDownloadUpdate = { url -> 
                            UpdateChecker.downloadAndInstall(context, url)
                        },
                        onRefresh = refreshCurrentState
                    )
                }
            }
        }
    } else {
        // --- HANDHELD PORTRAIT LAYOUT ---
        Scaffold(
            containerColor = bgDark,
            bottomBar = {
                // Compact custom navigation bar for the eight tabs
                BasNetBottomNavBar(
                    items = items,
                    selectedIndex = selectedTab,
                    hasUpdate = hasUpdate,
                    onSelect = { selectedTab = it }
                )
            }
        ) { paddingValues ->
            Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                // Same header as the wide layout. The Scaffold's padding keeps it and the content
                // clear of the bottom bar.
                CmsgTopHeaderBar(
                    status = wifiStatus,
                    isAboutSelected = selectedTab == 7,
                    hasUpdate = hasUpdate,
                    onClickAbout = { selectedTab = 7 }
                )
                backgroundTaskBanner?.let { (text, targetIdx) ->
                    BackgroundTaskBanner(text = text, onClick = { selectedTab = targetIdx })
                }
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    ScreenContent(
                        index = selectedTab,
                        status = wifiStatus,
                        analysis = scanAnalysis,
                        scanner = scanner,
                        bleScanner = bleScanner,
                        dataStore = dataStore,
                        isMonitorRunning = isMonitoringServiceRunning,
                        onToggleMonitor = { active ->
                            isMonitoringServiceRunning = active
                            if (active) MonitorService.start(context) else MonitorService.stop(context)
                        },
                        isPeerServerRunning = isPeerServerServiceRunning,
                        onTogglePeerServer = { active ->
                            isPeerServerServiceRunning = active
                            if (active) PeerServerService.start(context) else PeerServerService.stop(context)
                        },
                        updateInfo = updateInfo,
                        isCheckingUpdates = isCheckingUpdates,
                        onCheckUpdates = { scope.launch { UpdateChecker.checkAndNotifyIfAvailable(context) } },
                        onDownloadUpdate = { url -> 
                            UpdateChecker.downloadAndInstall(context, url)
                        },
                        onRefresh = refreshCurrentState
                    )
                }
            }
        }
    }
}

/**
 * Top bar with a clickable brand block on the left and an About button on the right; both call
 * onClickAbout. The About button's border shows the update colour whenever hasUpdate is true,
 * taking precedence over the selected-state border. Its fill and icon tint follow isAboutSelected
 * alone, and its label gains " · Update" when an update exists.
 */
@Composable
private fun CmsgTopHeaderBar(
    status: WifiStatus,
    isAboutSelected: Boolean,
    hasUpdate: Boolean,
    onClickAbout: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceDark)
            .border(0.5.dp, borderDark)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Logo & Company names block
        Row(
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onClickAbout() }.padding(end = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.cmsg_reactor_mark),
                contentDescription = "CMSG Reactor Mark",
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(7.dp))
            )
            
            Spacer(modifier = Modifier.width(8.dp))
            
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "BasNet Droid",
                        color = textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFF6366F1).copy(alpha = 0.2f))
                            .border(0.5.dp, Color(0xFF6366F1), RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = "POWERED BY CMSG",
                            color = Color(0xFFA5B4FC),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
                
                // Shows a live summary only when connected, with placeholders for missing parts.
                // For example, ssid "", band "5" and signalDbm -61.7 give "Wi-Fi · 5GHz · -61
                // dBm", because toInt truncates toward zero; a null signal shows "--". maxLines
                // and the ellipsis keep long names to one line.
                Text(
                    text = if (status.connected) {
                        "${status.ssid.ifEmpty { "Wi-Fi" }} · ${status.band.ifEmpty { "--" }}GHz · ${status.signalDbm?.toInt() ?: "--"} dBm"
                    } else {
                        "Cloud Magic Software Group · RF & LAN Suite"
                    },
                    color = textSecondary,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        
        // About button; its border turns green when an update is available
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (isAboutSelected) Color(0xFF6366F1) else cardDark)
                .border(
                    width = 1.dp,
                    color = if (hasUpdate) statusGreen else (if (isAboutSelected) Color(0xFF818CF8) else borderDark),
                    shape = RoundedCornerShape(8.dp)
                )
                .clickable { onClickAbout() }
                .padding(horizontal = 9.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Info,
                contentDescription = "About",
                modifier = Modifier.size(13.dp),
                tint = if (isAboutSelected) Color.White else Color(0xFF06B6D4)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = if (hasUpdate) "About · Update" else "About",
                color = if (isAboutSelected) Color.White else textPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Portrait navigation bar that draws every item in one row. The selected item gets a filled pill
 * behind its icon and accent-coloured text. When the About entry at index 7 is not selected, it
 * turns the update colour if hasUpdate is true; selection styling always wins.
 */
@Composable
private fun BasNetBottomNavBar(
    items: List<NavItem>,
    selectedIndex: Int,
    hasUpdate: Boolean,
    onSelect: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceDark)
            .border(0.5.dp, borderDark)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        items.forEachIndexed { index, item ->
            val isSelected = index == selectedIndex
            // weight(1f) splits the row equally among however many items are passed. Long titles
            // are cut off by TextOverflow.Clip rather than wrapped.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onSelect(index) }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) Color(0xFF2563EB) else Color.Transparent)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.title,
                        tint = if (isSelected) Color.White else {
                            // Index 7 is hard-coded as the About tab, so this highlight assumes
                            // items keeps About in that position.
                            if (index == 7 && hasUpdate) statusGreen else textSecondary
                        },
                        modifier = Modifier.size(18.dp)
                    )
                }
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = item.title,
                    color = if (isSelected) blueAccent else {
                        // Mirrors the icon tint rule so the label and the icon agree.
                        if (index == 7 && hasUpdate) statusGreen else textSecondary
                    },
                    fontSize = 9.5.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Clip
                )
            }
        }
    }
}

/**
 * Full-width tappable strip announcing a running background task. The spinner is indeterminate and
 * carries no progress; any percentage lives only in the text.
 */
@Composable
private fun BackgroundTaskBanner(text: String, onClick: () -> Unit) {
    // Modifier order matters here. The first padding acts as an outer margin. clip comes before
    // background and clickable, so both the fill and the touch ripple follow the rounded corners.
    // The last padding sits inside, so the whole padded area is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1E3A8A))
            .border(1.dp, Color(0xFF3B82F6), RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Takes the space left after the "OPEN →" label, which keeps that label at the far end.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = blueAccent,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = text,
                color = textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Text(
            text = "OPEN →",
            color = blueAccent,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

/**
 * Maps a tab index to its screen and passes each screen only what it uses. An index outside 0 to 7
 * matches no branch and composes nothing. Any caller must use the same index order as the items
 * list in MainContent.
 */
@Composable
fun ScreenContent(
    index: Int,
    status: WifiStatus,
    analysis: ScanAnalysis,
    scanner: AndroidWifiScanner,
    bleScanner: BleScanner,
    dataStore: DataStore,
    isMonitorRunning: Boolean,
    onToggleMonitor: (Boolean) -> Unit,
    isPeerServerRunning: Boolean,
    onTogglePeerServer: (Boolean) -> Unit,
    updateInfo: AppUpdateInfo?,
    isCheckingUpdates: Boolean,
    onCheckUpdates: () -> Unit,
    onDownloadUpdate: (String) -> Unit,
    onRefresh: () -> Unit
) {
    // This scope belongs to ScreenContent's own place in composition. Each layout branch calls
    // ScreenContent from a different spot, so a layout switch creates a new scope and cancels jobs
    // launched in the old one.
    val scope = rememberCoroutineScope()
    when (index) {
        // Tab 0 is also the diagnostic banner's target. It receives the download callback and
        // onRefresh directly.
        0 -> OverviewScreen(status, scanner, dataStore, updateInfo, onDownloadUpdate, onRefresh)
        // The trailing lambda is the screen's rescan action. It calls getScanAnalysis with true,
        // unlike the false used by polling, and drops the returned value. It then calls onRefresh,
        // so MainContent reloads status and analysis into its state.
        1 -> NetworksScreen(analysis) {
            scope.launch {
                scanner.getScanAnalysis(true)
                onRefresh()
            }
        }
        2 -> ChannelsScreen(analysis)
        // Tab 3 is the LAN scan banner's target. It receives only the address fields of the
        // status, so it sees new values after each poll.
        3 -> DevicesScreen(status.ip, status.prefix, status.gateway, scanner)
        // Tab 4 is the speed banner's target. The peer-server flag and toggle from MainContent
        // flow only to this screen.
        4 -> SpeedScreen(dataStore, status, analysis, scanner, isPeerServerRunning, onTogglePeerServer)
        // Tab 5 is the scenario banner's target.
        5 -> ScenariosScreen(status, analysis, scanner)
        6 -> ToolsScreen(status, analysis, dataStore, bleScanner, isMonitorRunning, onToggleMonitor)
        // About receives the update state and callbacks, so an update can be checked and downloaded
        // there.
        7 -> AboutScreen(status, analysis, scanner, dataStore, updateInfo, isCheckingUpdates, onCheckUpdates, onDownloadUpdate)
    }
}

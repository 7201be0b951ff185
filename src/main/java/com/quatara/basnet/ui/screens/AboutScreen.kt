package com.quatara.basnet.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatara.basnet.R
import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.store.DataStore
import com.quatara.basnet.platform.updater.AppUpdateInfo
import com.quatara.basnet.platform.wifi.AndroidWifiScanner
import com.quatara.basnet.ui.theme.blueAccent
import com.quatara.basnet.ui.theme.statusGreen
import com.quatara.basnet.ui.theme.statusRed
import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary

/** About tab: the app's identity, its version and the update check and download. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun AboutScreen(
    status: WifiStatus,
    analysis: ScanAnalysis,
    scanner: AndroidWifiScanner,
    dataStore: DataStore,
    updateInfo: AppUpdateInfo?,
    isCheckingUpdates: Boolean,
    onCheckUpdates: () -> Unit,
    onDownloadUpdate: (String) -> Unit,
) {
    val context = LocalContext.current
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(id = R.drawable.cmsg_reactor_mark),
                contentDescription = "CMSG Reactor Mark",
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)),
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text("BasNet Droid", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text("Cloud Magic Software Group · RF & LAN Suite", color = textSecondary, fontSize = 12.sp)
                Text("Version $version", color = textSecondary, fontSize = 12.sp)
            }
        }

        BasCardContainer("Updates") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when {
                    isCheckingUpdates -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = blueAccent, strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Checking...", color = textSecondary, fontSize = 12.sp)
                    }
                    updateInfo == null -> Text("Not checked yet", color = textSecondary, fontSize = 12.sp)
                    updateInfo.error.isNotEmpty() -> Text("Update check failed: ${updateInfo.error}", color = statusRed, fontSize = 12.sp)
                    updateInfo.isAvailable -> Text("Version ${updateInfo.latestVersion} is available", color = statusGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    else -> Text("Up to date (v${updateInfo.currentVersion})", color = statusGreen, fontSize = 12.sp)
                }
                Button(
                    onClick = onCheckUpdates,
                    enabled = !isCheckingUpdates,
                    colors = ButtonDefaults.buttonColors(containerColor = blueAccent),
                ) { Text("Check for updates", color = Color.Black, fontSize = 12.sp) }
            }
            if (updateInfo?.isAvailable == true && !isCheckingUpdates) {
                if (updateInfo.notes.isNotEmpty()) Text(updateInfo.notes, color = textSecondary, fontSize = 12.sp)
                Button(
                    onClick = { onDownloadUpdate(updateInfo.downloadUrl) },
                    colors = ButtonDefaults.buttonColors(containerColor = statusGreen),
                    modifier = Modifier.align(Alignment.End),
                ) { Text("Download & Install", color = Color.Black, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/*
 * Shows the access points in a ScanAnalysis as a scrolling list, topped by a header with a re-scan
 * button, a search box and band filter chips. NetworksScreen keeps two local state values, the
 * band filter and the search text, and rebuilds the filtered list from analysis.aps on each
 * recomposition. Each matching ScanAp is then drawn by NetworkRowItem as one card. The re-scan
 * button only calls the caller's onRescan, so fresh results reach this screen only as a new
 * analysis argument.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.model.ScanAp
import com.quatara.basnet.ui.components.SignalIndicator
import com.quatara.basnet.ui.theme.blueAccent
import com.quatara.basnet.ui.theme.borderDark
import com.quatara.basnet.ui.theme.cardDark
import com.quatara.basnet.ui.theme.statusGreen
import com.quatara.basnet.ui.theme.surfaceDark
import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary

@Composable
fun NetworksScreen(analysis: ScanAnalysis, onRescan: () -> Unit) {
    // Starts at "All". Any value other than "2.4", "5" or "6" lets every AP through, and the chips
    // only ever set these four values.
    var bandFilter by remember { mutableStateOf("All") }
    // An empty query matches every AP, so the search has no effect until the user types.
    var query by remember { mutableStateOf("") }

    // The filter is not remembered, so it runs again on every recomposition and keeps the order of
    // analysis.aps.
    val filteredAps = analysis.aps.filter { ap ->
        val matchesBand = when (bandFilter) {
            "2.4" -> ap.band == "2.4"
            "5" -> ap.band == "5"
            "6" -> ap.band == "6"
            else -> true
        }
        // One case-insensitive substring hit in any of the three fields is enough. For example,
        // "ab" matches a BSSID containing "AB" even if the SSID and vendor do not.
        val matchesQuery = query.isEmpty() || ap.ssid.contains(query, ignoreCase = true) || ap.bssid.contains(query, ignoreCase = true) || ap.vendor.contains(query, ignoreCase = true)
        // An AP is listed only when it passes both the band test and the text test.
        matchesBand && matchesQuery
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header, the search box and the chips are three fixed items ahead of the AP rows, so
        // they scroll away with the list.
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("Nearby Networks", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // These totals come from analysis and not from filteredAps, so they stay the
                    // same while the user filters or searches.
                    Text("${analysis.count} BSS heard (${analysis.freshCount} fresh, 2m cache)", color = textSecondary, fontSize = 12.sp)
                }
                // The button only calls onRescan, and nothing here changes state itself.
                IconButton(onClick = onRescan) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "Re-scan", tint = blueAccent)
                }
            }
        }

        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search SSID, BSSID, vendor", fontSize = 13.sp) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = textSecondary) },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    cursorColor = blueAccent,
                    focusedBorderColor = blueAccent,
                    unfocusedBorderColor = borderDark
                )
            )
        }

        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip shows its count from analysis.bandCounts, and a band missing from the
                // map shows 0. The search query does not change these counts.
                listOf(
                    "All" to analysis.count,
                    "2.4" to (analysis.bandCounts["2.4"] ?: 0),
                    "5" to (analysis.bandCounts["5"] ?: 0),
                    "6" to (analysis.bandCounts["6"] ?: 0)
                ).forEach { (band, count) ->
                    val selected = bandFilter == band
                    // Clicking the chip that is already selected sets the same value again, so a
                    // chip cannot be turned off. Choosing "All" is the only way to clear the band
                    // filter.
                    FilterChip(
                        selected = selected,
                        onClick = { bandFilter = band },
                        label = { Text(if (band == "All") "All ($count)" else "$band GHz ($count)", fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = cardDark,
                            labelColor = textPrimary,
                            selectedContainerColor = blueAccent,
                            selectedLabelColor = Color.Black
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = selected,
                            borderColor = if (selected) blueAccent else borderDark
                        )
                    )
                }
            }
        }

        // No key is passed, so rows are identified by their position in filteredAps.
        items(filteredAps) { ap ->
            NetworkRowItem(ap)
        }
    }
}

/**
 * Draws one AP as a rounded card. The in-use AP gets the surface background and an accent border,
 * while all other APs get the card background and the dark border.
 */
@Composable
fun NetworkRowItem(ap: ScanAp) {
    Box(modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(if (ap.inUse) surfaceDark else cardDark)
        .border(1.dp, if (ap.inUse) blueAccent else borderDark, RoundedCornerShape(8.dp))
        .padding(12.dp)
    ) {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name row take the width left after SignalIndicator, so the
                // signal stays pinned to the right edge.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    if (ap.inUse) {
                        // Only the in-use AP gets this check mark before its name.
                        Text("✓ ", color = statusGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    // An empty SSID is shown as "(hidden)" in the secondary color, so it is still
                    // visible but set apart from named networks.
                    Text(
                        text = if (ap.ssid.isEmpty()) "(hidden)" else ap.ssid,
                        color = if (ap.ssid.isEmpty()) textSecondary else textPrimary,
                        fontSize = 15.sp,
                        fontWeight = if (ap.inUse) FontWeight.Bold else FontWeight.SemiBold,
                        maxLines = 1
                    )
                    // The small "stale" badge appears only when ap.stale is true.
                    if (ap.stale) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("stale", modifier = Modifier.background(borderDark, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp), color = textSecondary, fontSize = 10.sp)
                    }
                }
                SignalIndicator(ap.signalDbm)
            }
            Spacer(modifier = Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // A null channel is shown as "--". For example, this line can read "<bssid> · 5
                // GHz · ch 36 (80 MHz)" or "<bssid> · 2.4 GHz · ch -- (20 MHz)".
                Text("${ap.bssid} · ${ap.band} GHz · ch ${ap.channel ?: "--"} (${ap.width} MHz)", color = textSecondary, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The lock icon appears for any security string other than exactly "Open",
                    // including an empty one.
                    if (ap.security != "Open") {
                        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.width(12.dp).height(12.dp), tint = textSecondary)
                        Spacer(modifier = Modifier.width(3.dp))
                    }
                    // "Open" is drawn in green, and every other security string is drawn in the
                    // secondary color.
                    Text(ap.security, color = if (ap.security == "Open") statusGreen else textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
            // The vendor line and its spacer are left out when the vendor is empty.
            if (ap.vendor.isNotEmpty()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(ap.vendor, color = textSecondary, fontSize = 11.sp)
            }
        }
    }
}

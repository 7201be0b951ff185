/*
 * Holds fixed composable lambdas for the tools screen as top-level values, so each caller gets the
 * same instance each time. Three are lazy list items or button bodies that show only text, and one
 * is a share button body that pairs an icon with text. None read state, so their look depends only
 * on fixed strings and theme colors.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatara.basnet.ui.theme.statusRed
import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary

/**
 * Same layout as the other screen headers: a 22 sp bold title, a 2 dp gap, then a 12 sp subtitle.
 */
internal val toolsHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text("Tools & Diagnostics", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(2.dp))
    Text("Monitor service, Roaming log, BLE scanner, and Export", color = textSecondary, fontSize = 12.sp)
}

/**
 * Empty-state item, meant for when the roam log has no entries.
 */
internal val noRoamingEventsItem: @Composable LazyItemScope.() -> Unit = {
    Text("No roaming events detected yet. Enable Monitor and walk between APs.", color = textSecondary, fontSize = 13.sp)
}

internal val clearRoamLogButtonContent: @Composable RowScope.() -> Unit = {
    Text("Clear Roam Log", color = statusRed, fontSize = 12.sp)
}

/**
 * The icon's null contentDescription leaves the label to the text. The Spacer has no size of its
 * own, so its 6 dp end padding becomes its width and sets the gap before the text.
 */
internal val shareReportButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Share, contentDescription = null)
    Spacer(Modifier.padding(end = 6.dp))
    Text("Share Report", color = Color.Black, fontWeight = FontWeight.Bold)
}

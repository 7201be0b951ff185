/*
 * Holds fixed composable lambdas for the throughput screen as top-level values, so callers receive
 * the same lambda instance on every use. Two take LazyItemScope as receiver and fit lazy list
 * items, two take RowScope and fill button content, and one takes no receiver. None read state, so
 * what they show depends only on the fixed strings and the theme colors.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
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
 * Stacks a bold 22 sp title over a 12 sp subtitle with a 2 dp gap. The LazyItemScope receiver lets
 * it be passed straight as a list item's content.
 */
internal val throughputHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text("Throughput & Speed", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(2.dp))
    Text("Internet and Device-to-Device throughput benchmarks", color = textSecondary, fontSize = 12.sp)
}

/**
 * The null contentDescription leaves the icon silent to accessibility services, so the text beside
 * it carries the button's label.
 */
internal val startInternetTestButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, contentDescription = null)
    Text("Start Internet Test", color = Color.Black, fontWeight = FontWeight.Bold)
}

internal val peerIpLabel: @Composable () -> Unit = { Text("Peer IP (e.g. 10.0.0.12)", color = textSecondary) }

/**
 * Empty-state list item, meant for when no speed runs are recorded.
 */
internal val noSpeedRunsItem: @Composable LazyItemScope.() -> Unit = {
    Text("No speed test runs recorded yet.", color = textSecondary, fontSize = 13.sp)
}

/**
 * Text only, in the theme's red at a small 12 sp size.
 */
internal val clearHistoryButtonContent: @Composable RowScope.() -> Unit = {
    Text("Clear History", color = statusRed, fontSize = 12.sp)
}

/*
 * Renders a scrollable channel analysis for one Wi-Fi band at a time, driven entirely by a
 * precomputed ScanAnalysis. A remembered band key picks both the per-band analysis from
 * analysis.bands and the access points from analysis.aps, so tapping a chip rewrites that key and
 * recomposes every section together. The sections run in order: a header, band chips with AP
 * counts, the recommended channel and its score, a canvas sketching each access point as an arc
 * over the band's channel span, and a grid of per-channel cards. The selected band is the only
 * state the sections share.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.wifi.WifiUtils
import com.quatara.basnet.ui.theme.borderDark
import com.quatara.basnet.ui.theme.blueAccent
import com.quatara.basnet.ui.theme.cardDark
import com.quatara.basnet.ui.theme.statusGreen
import com.quatara.basnet.ui.theme.surfaceDark
import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary

@Composable
fun ChannelsScreen(analysis: ScanAnalysis) {
    // The key resets to "2.4" whenever the screen leaves composition, and it must match the keys
    // used by analysis.bands, analysis.bandCounts and each ap.band.
    var band by remember { mutableStateOf("2.4") }

    // This is null when the analysis has no entry for the band, and the sections below then show
    // "None", "0.0" and an empty channel grid.
    val bandAnalysis = analysis.bands[band]
    val apsInBand = analysis.aps.filter { it.band == band }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            // Header
            Text("Channel Analysis", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        item {
            // Band Selection
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip keys are fixed, so a band missing from bandCounts shows 0 APs instead
                // of failing.
                listOf("2.4", "5", "6").forEach { b ->
                    val selected = band == b
                    val count = analysis.bandCounts[b] ?: 0
                    FilterChip(
                        selected = selected,
                        onClick = { band = b },
                        label = { Text("$b GHz ($count APs)", fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = cardDark,
                            labelColor = textPrimary,
                            selectedContainerColor = blueAccent,
                            selectedLabelColor = androidx.compose.ui.graphics.Color.Black
                        )
                    )
                }
            }
        }

        item {
            // Recommended Card
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(surfaceDark)
                    .border(1.dp, borderDark, RoundedCornerShape(8.dp))
                    .padding(14.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text("RECOMMENDED CHANNEL", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(2.dp))
                        // This falls back to "None" when either the band analysis or its
                        // recommended channel is null.
                        Text(bandAnalysis?.recommended?.let { "Channel $it" } ?: "None", color = statusGreen, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("CONGESTION SCORE", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(2.dp))
                        // The score is shown through toString as stored, with "0.0" when nothing
                        // is available.
                        Text(bandAnalysis?.recommendedScore?.toString() ?: "0.0", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        item {
            // Visual Overlap Drawing canvas
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(surfaceDark)
                    .border(1.dp, borderDark, RoundedCornerShape(8.dp))
                    .padding(12.dp)
            ) {
                // Peaks are drawn between a baseline 20 px above the bottom and a ceiling 20 px
                // below the top.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height

                    // Baseline
                    drawLine(
                        androidx.compose.ui.graphics.Color(0xFF30363D),
                        Offset(0f, h - 20f),
                        Offset(w, h - 20f),
                        strokeWidth = 2f
                    )

                    // The band's channel list sets the x axis; if it is empty, only the baseline
                    // is drawn.
                    val chans = WifiUtils.bandChannels(band)
                    if (chans.isNotEmpty()) {
                        val firstC = chans.first()
                        val lastC = chans.last()
                        // Coercing to at least 1 keeps a single-channel list from dividing by zero
                        // in both the x position and the per-channel pixel width.
                        val range = (lastC - firstC).coerceAtLeast(1)

                        // Access points without a channel are skipped, and a missing signal is
                        // treated as -95 dBm.
                        apsInBand.forEach { ap ->
                            val c = ap.channel ?: return@forEach
                            val sig = ap.signalDbm ?: -95.0
                            
                            // Map signal to visual height (-100 to -30)
                            val norm = ((sig + 100.0) / 70.0).coerceIn(0.1, 1.0)
                            // For example, -65 dBm gives norm 35/70 = 0.5, so the peak sits
                            // halfway up the drawable height; -95 dBm gives about 0.07, which is
                            // clamped to 0.1, so weak signals still show a small hump.
                            val pointY = h - 20f - (norm.toFloat() * (h - 40f))
                            // X is linear over first to last channel; if the list ran from 1 to
                            // 11, range would be 10 and channel 6 would land at half the width.
                            val pointX = ((c - firstC).toFloat() / range.toFloat()) * w
                            
                            // Bell curve width
                            val chWidth = (ap.width.toFloat() / 20f) * (w / range.toFloat()) * 2f
                            val curveWidth = chWidth.coerceAtLeast(30f)

                            // Reduced alpha lets overlapping arcs from neighbouring access points
                            // stay visible through each other.
                            val colorVal = androidx.compose.ui.graphics.Color(WifiUtils.signalColor(sig)).copy(alpha = 0.6f)
                            
                            // Draw bell curve
                            val path = androidx.compose.ui.graphics.Path().apply {
                                // Because the peak point is used as the quadratic control point,
                                // the curve's real apex reaches only halfway between the baseline
                                // and pointY.
                                moveTo(pointX - curveWidth / 2f, h - 20f)
                                quadraticTo(pointX, pointY, pointX + curveWidth / 2f, h - 20f)
                            }
                            // A Stroke style draws only the arc outline, with no fill under it.
                            drawPath(path, colorVal, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f))
                        }
                    }
                }
            }
        }

        item {
            // Channel Utilization Scores & DFS
            Text("Channel Utilization & DFS", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(4.dp))
            
            // Channels are grouped four to a row; the last row may be shorter, and since every
            // card takes weight(1f), its cards widen to fill the row.
            val channelRows = bandAnalysis?.channels?.chunked(4) ?: emptyList()
            channelRows.forEach { rowChans ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    rowChans.forEach { c ->
                        val isRecommended = c.channel == bandAnalysis?.recommended
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(6.dp))
                                .background(cardDark)
                                .border(1.dp, if (isRecommended) statusGreen else borderDark, RoundedCornerShape(6.dp))
                                .padding(8.dp)
                        ) {
                            Column {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text("ch ${c.channel}", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    // The DFS tag appears only for channels whose dfs flag is set.
                                    if (c.dfs) {
                                        Text("DFS", color = textSecondary, fontSize = 9.sp)
                                    }
                                }
                                Spacer(modifier = Modifier.height(2.dp))
                                Text("${c.apCount} APs", color = textSecondary, fontSize = 11.sp)
                                // Only a score of exactly 0.0 is shown in green; any other value
                                // uses the blue accent.
                                Text("Score: ${c.score}", color = if (c.score == 0.0) statusGreen else blueAccent, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

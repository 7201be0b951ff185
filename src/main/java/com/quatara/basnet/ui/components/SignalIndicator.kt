package com.quatara.basnet.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatara.basnet.core.wifi.WifiUtils
import com.quatara.basnet.ui.theme.borderDark
import com.quatara.basnet.ui.theme.textSecondary

/**
 * Four bars and the dBm figure, coloured with WifiUtils.signalColor. Bars light up at -85, -75,
 * -65 and -55 dBm; a null reading shows "--" with every bar dim.
 */
@Composable
fun SignalIndicator(signalDbm: Double?) {
    val color = Color(WifiUtils.signalColor(signalDbm))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
            listOf(-85.0, -75.0, -65.0, -55.0).forEachIndexed { i, threshold ->
                val lit = signalDbm != null && signalDbm >= threshold
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height((6 + i * 4).dp)
                        .background(if (lit) color else borderDark, RoundedCornerShape(1.dp)),
                )
            }
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = signalDbm?.let { "${it.toInt()} dBm" } ?: "--",
            color = if (signalDbm == null) textSecondary else color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

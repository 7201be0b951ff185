/*
 * Holds fixed Compose UI fragments for the overview screen as properties of one object, so each
 * lambda is built once and the same instance is reused wherever it is passed. Three are RowScope
 * lambdas meant as button contents (dismiss, troubleshoot, refresh). The other two form a progress
 * display: diagnosticsRunningCard wraps diagnosticsRunningContent in a rounded Surface. All colors
 * come from the imported theme values.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatara.basnet.ui.theme.blueAccent
import com.quatara.basnet.ui.theme.cardDark
import com.quatara.basnet.ui.theme.textPrimary

/**
 * Composable lambda bodies from OverviewScreen.kt, shared as singletons.
 */
object ComposableSingletonsOverviewScreenKt {
    /**
     * Progress view for a running diagnostic: a spinner above a one-line status text, centered
     * horizontally, with 24 dp padding on every side.
     */
    internal val diagnosticsRunningContent: @Composable () -> Unit = @Composable {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = blueAccent)
            // The 16 dp gap keeps the status text clear of the spinner.
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Running 9-step network troubleshooting ladder...",
                color = textPrimary,
                fontSize = 14.sp,
            )
        }
    }

    /**
     * The RowScope receiver lets this be passed as a Material3 button content slot, which places
     * its children in a Row.
     */
    internal val dismissButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Dismiss", color = Color.Black)
    }

    internal val troubleshootButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // A null contentDescription leaves the icon unlabelled for accessibility services, so the
        // Text beside it names the action; the 4 dp end padding separates icon and label.
        Icon(
            imageVector = Icons.Default.Build,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp),
        )
        Text(text = "Troubleshoot", color = Color.Black, fontWeight = FontWeight.SemiBold)
    }

    internal val refreshButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // Only an icon is shown here, with no text label.
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
    }

    /**
     * Reuses diagnosticsRunningContent as the Surface content so the spinner layout is defined
     * once; the 16 dp padding lies outside the card, and the inner 24 dp lies inside it.
     */
    internal val diagnosticsRunningCard: @Composable () -> Unit = @Composable {
        Surface(modifier = Modifier.padding(16.dp), shape = RoundedCornerShape(12.dp), color = cardDark, content = diagnosticsRunningContent)
    }
}

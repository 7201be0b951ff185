package com.quatara.basnet.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Slate / indigo / blue dark palette, matching the header and navigation colours of MainContent.
val bgDark = Color(0xFF020617)
val surfaceDark = Color(0xFF0F172A)
val cardDark = Color(0xFF1E293B)
val borderDark = Color(0xFF334155)
val blueAccent = Color(0xFF60A5FA)
val textPrimary = Color(0xFFF1F5F9)
val textSecondary = Color(0xFF94A3B8)
val statusGreen = Color(0xFF22C55E)
val statusYellow = Color(0xFFEAB308)
val statusRed = Color(0xFFEF4444)

private val darkScheme = darkColorScheme(
    primary = blueAccent,
    onPrimary = Color.Black,
    secondary = Color(0xFF6366F1),
    background = bgDark,
    onBackground = textPrimary,
    surface = surfaceDark,
    onSurface = textPrimary,
    surfaceVariant = cardDark,
    onSurfaceVariant = textSecondary,
    outline = borderDark,
    error = statusRed,
)

/** The app is dark only: every screen is drawn on the slate palette above. */
@Composable
fun BasNetTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkScheme, content = content)
}

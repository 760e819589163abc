package com.ixrevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** App palette (dark theme, green accent). */
val Bg = Color(0xFF000000)
val Surface = Color(0xFF0A140D)
val Accent = Color(0xFF16A34A)
/**
 * Same green as Accent with alpha 0x26, about 15% opacity (38/255); Border uses 0x38, about 22%
 * (56/255).
 */
val AccentSoft = Color(0x2616A34A)
val Border = Color(0x3816A34A)
val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFF9FB3A7)
val Danger = Color(0xFFF4212E)

@Composable
fun PlayWinTheme(content: @Composable () -> Unit) {
    // Colour roles not set here keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Color.White,
            background = Bg,
            onBackground = TextPrimary,
            surface = Surface,
            onSurface = TextPrimary,
            onSurfaceVariant = TextSecondary,
            error = Danger,
        ),
        content = content,
    )
}

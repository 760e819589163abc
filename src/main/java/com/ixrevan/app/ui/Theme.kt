/*
 * Declares the app's colour constants and wraps content in a Material 3 dark scheme built from
 * them. Material components take these colours through the theme, while screens such as
 * RulesDialog also read the constants directly.
 */
package com.ixrevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** App palette (dark theme, green accent). */
val bg = Color(0xFF000000)
val surface = Color(0xFF0A140D)
val accent = Color(0xFF16A34A)
/**
 * Same green as accent with alpha 0x26, about 15% opacity (38/255); border uses 0x38, about 22%
 * (56/255).
 */
val accentSoft = Color(0x2616A34A)
val border = Color(0x3816A34A)
val textPrimary = Color(0xFFFFFFFF)
val textSecondary = Color(0xFF9FB3A7)
val danger = Color(0xFFF4212E)

@Composable
fun PlayWinTheme(content: @Composable () -> Unit) {
    // Roles not passed here keep darkColorScheme's defaults, and danger becomes the scheme's error
    // colour.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent,
            onPrimary = Color.White,
            background = bg,
            onBackground = textPrimary,
            surface = surface,
            onSurface = textPrimary,
            onSurfaceVariant = textSecondary,
            error = danger,
        ),
        content = content,
    )
}

package ru.gallavik.app.ui.theme

import androidx.compose.ui.graphics.Color

// Внутренний набор цветов для одной темы.
internal data class RMPalette(
    val accent: Color,
    val ink: Color,
    val muted: Color,
    val background: Color,
    val card: Color,
    val softLavender: Color,
    val softMint: Color,
    val softPeach: Color,
    val softBlue: Color,
    val line: Color,
    val productImageBackground: Color,
    val isDark: Boolean,
)

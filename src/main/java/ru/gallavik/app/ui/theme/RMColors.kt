/*
 * Defines fixed Compose colors as Light and Dark pairs that share a base name; nothing here picks
 * a variant, so each caller chooses one by theme.
 */
package ru.gallavik.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Палитра приложения для светлой и тёмной темы.
 */
object RMColors {
    /**
     * Each literal is ARGB, with alpha in the top byte.
     */
    val AccentLight = Color(0xFF8563E0)
    val AccentDark = Color(0xFFB89EFF)

    val InkLight = Color(0xFF211C2E)
    val InkDark = Color(0xFFF2EDF9)
    val MutedLight = Color(0xFF7D738F)
    val MutedDark = Color(0xFFB3ABC2)

    val BackgroundLight = Color(0xFFFAF5ED)
    val BackgroundDark = Color(0xFF15121C)
    val CardLight = Color(0xFFFFFCF7)
    val CardDark = Color(0xFF211F2B)

    val SoftLavenderLight = Color(0xFFECE0FF)
    val SoftLavenderDark = Color(0xFF3D3357)
    val SoftMintLight = Color(0xFFDBF2E6)
    val SoftMintDark = Color(0xFF1F473D)
    val SoftPeachLight = Color(0xFFFFE8D6)
    val SoftPeachDark = Color(0xFF52332B)
    val SoftBlueLight = Color(0xFFDDEDFB)
    val SoftBlueDark = Color(0xFF26384F)

    /**
     * Unlike the opaque entries above, these two carry partial alpha, so lines blend with the
     * surface beneath.
     */
    val LineLight = Color(0x12000000)
    val LineDark = Color(0x1AFFFFFF)
}

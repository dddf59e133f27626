/*
 * Selects one of six fixed colour palettes from a theme name, or follows the system dark setting,
 * and exposes it to composables. GallaVikTheme maps the chosen palette onto a Material 3 colour
 * scheme and provides the palette, its dark flag and the default content colour through
 * composition locals before running MaterialTheme. The rm* accessors read the provided palette
 * during composition, so they return the chosen theme's colours only inside GallaVikTheme content.
 * Palettes are top-level values built once and shared by every theme call.
 */
package ru.gallavik.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Outside GallaVikTheme this is false. Inside it equals the chosen palette's isDark, not the
 * system setting, so "betaCinemaNoir" yields true even on a device in light mode.
 */
val LocalIsDarkTheme = compositionLocalOf { false }

/**
 * The default lambda runs only when the palette is read with no provider above, so referencing the
 * later-declared light palette here is fine. Code outside GallaVikTheme gets the classic light
 * colours.
 */
private val LocalRMPalette = compositionLocalOf { classicLightPalette }

/**
 * Used for "light", for unknown names when the system is light, and as the fallback for reads with
 * no provider.
 */
private val classicLightPalette = RMPalette(
    accent = RMColors.AccentLight,
    ink = RMColors.InkLight,
    muted = RMColors.MutedLight,
    background = RMColors.BackgroundLight,
    card = RMColors.CardLight,
    softLavender = RMColors.SoftLavenderLight,
    softMint = RMColors.SoftMintLight,
    softPeach = RMColors.SoftPeachLight,
    softBlue = RMColors.SoftBlueLight,
    line = RMColors.LineLight,
    productImageBackground = Color.White,
    isDark = false,
)

/**
 * Used for "dark" and for unknown names when the system is dark.
 */
private val classicDarkPalette = RMPalette(
    accent = RMColors.AccentDark,
    ink = RMColors.InkDark,
    muted = RMColors.MutedDark,
    background = RMColors.BackgroundDark,
    card = RMColors.CardDark,
    softLavender = RMColors.SoftLavenderDark,
    softMint = RMColors.SoftMintDark,
    softPeach = RMColors.SoftPeachDark,
    softBlue = RMColors.SoftBlueDark,
    line = RMColors.LineDark,
    productImageBackground = Color(0xFF1A1821),
    isDark = true,
)

/**
 * isDark is false, so this palette is built on lightColorScheme.
 */
private val cleanWhiteBluePalette = RMPalette(
    accent = Color(0xFF2463EB),
    ink = Color(0xFF101722),
    muted = Color(0xFF6B7280),
    background = Color(0xFFF7FAFF),
    card = Color(0xFFFFFFFF),
    softLavender = Color(0xFFE8F0FF),
    softMint = Color(0xFFE5FAF5),
    softPeach = Color(0xFFFFF3E1),
    softBlue = Color(0xFFE0EAFF),
    line = Color(0x14152132),
    productImageBackground = Color.White,
    isDark = false,
)

/**
 * Each accessor reads the nearest provided palette at composition time and can only be called from
 * composable code.
 */
@Composable
fun rmAccent() = LocalRMPalette.current.accent

@Composable
fun rmInk() = LocalRMPalette.current.ink

@Composable
fun rmMuted() = LocalRMPalette.current.muted

@Composable
fun rmBackground() = LocalRMPalette.current.background

@Composable
fun rmCard() = LocalRMPalette.current.card

@Composable
fun rmSoftLavender() = LocalRMPalette.current.softLavender

@Composable
fun rmSoftBlue() = LocalRMPalette.current.softBlue

@Composable
fun rmSoftPeach() = LocalRMPalette.current.softPeach

@Composable
fun rmLine() = LocalRMPalette.current.line

@Composable
fun rmProductImageBackground() = LocalRMPalette.current.productImageBackground

/**
 * Aurora and Noir are dark palettes; Sunset below is light, which decides which Material base
 * scheme each one gets.
 */
private val betaCinemaAuroraPalette = RMPalette(
    accent = Color(0xFF14DBC0),
    ink = Color(0xFFF0FAFF),
    muted = Color(0xFF9DB3C7),
    background = Color(0xFF050A16),
    card = Color(0xFF111A29),
    softLavender = Color(0xFF1F2E49),
    softMint = Color(0xFF0B3834),
    softPeach = Color(0xFF361E2E),
    softBlue = Color(0xFF0D2145),
    line = Color(0x1AFFFFFF),
    productImageBackground = Color(0xFFECFAFF),
    isDark = true,
)

private val betaCinemaNoirPalette = RMPalette(
    accent = Color(0xFFED1F40),
    ink = Color(0xFFFAF5F0),
    muted = Color(0xFFB8A8A1),
    background = Color(0xFF0A0909),
    card = Color(0xFF1A1514),
    softLavender = Color(0xFF331A21),
    softMint = Color(0xFF1F2421),
    softPeach = Color(0xFF422417),
    softBlue = Color(0xFF1C1F26),
    line = Color(0x1CFFFFFF),
    productImageBackground = Color(0xFFFAF5F0),
    isDark = true,
)

private val betaCinemaSunsetPalette = RMPalette(
    accent = Color(0xFFE3451C),
    ink = Color(0xFF29140C),
    muted = Color(0xFF8F614C),
    background = Color(0xFFFFF4E5),
    card = Color(0xFFFFFCF5),
    softLavender = Color(0xFFF7DBFF),
    softMint = Color(0xFFE4F5E6),
    softPeach = Color(0xFFFFD3AD),
    softBlue = Color(0xFFDBECFF),
    line = Color(0x1A592713),
    productImageBackground = Color.White,
    isDark = false,
)

/**
 * The default "system" matches no branch of the name switch, so it reaches the else case.
 */
@Composable
fun GallaVikTheme(
    themeName: String = "system",
    content: @Composable () -> Unit,
) {
    // Read on every call, even when a fixed theme name makes the result irrelevant.
    val systemDarkTheme = isSystemInDarkTheme()
    // Names match exactly and case-sensitively. For example, "Dark" is not "dark", so it follows
    // the system setting.
    val palette = when (themeName) {
        "dark" -> classicDarkPalette
        "light" -> classicLightPalette
        "cleanWhiteBlue" -> cleanWhiteBluePalette
        "betaCinemaAurora" -> betaCinemaAuroraPalette
        "betaCinemaNoir" -> betaCinemaNoirPalette
        "betaCinemaSunset" -> betaCinemaSunsetPalette
        // Any other name follows the system setting
        else -> if (systemDarkTheme) classicDarkPalette else classicLightPalette
    }

    // Only eight roles are set here. All other Material roles keep the defaults of the dark or
    // light base scheme, and onPrimary is white for every palette.
    val scheme = if (palette.isDark) {
        darkColorScheme(
            primary = palette.accent,
            onPrimary = Color.White,
            secondary = palette.softLavender,
            onSecondary = palette.ink,
            background = palette.background,
            onBackground = palette.ink,
            surface = palette.card,
            onSurface = palette.ink,
        )
    } else {
        lightColorScheme(
            primary = palette.accent,
            onPrimary = Color.White,
            secondary = palette.softLavender,
            onSecondary = palette.ink,
            background = palette.background,
            onBackground = palette.ink,
            surface = palette.card,
            onSurface = palette.ink,
        )
    }

    // Content that reads LocalIsDarkTheme, LocalRMPalette or LocalContentColor sees these values,
    // because MaterialTheme and its content run inside this provider.
    CompositionLocalProvider(
        LocalIsDarkTheme provides palette.isDark,
        LocalRMPalette provides palette,
        LocalContentColor provides palette.ink,
    ) {
        // The caller's content is passed straight through, so it gets both the Material scheme and
        // the palette locals.
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}

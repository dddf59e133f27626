/*
 * Holds three product-detail icons as composable lambdas that fit any @Composable () -> Unit slot.
 * Each tint comes from a theme function called during composition.
 */
@file:Suppress(
    "ktlint:standard:max-line-length",
    "ktlint:standard:filename",
    "ktlint:standard:function-naming"
)

package ru.gallavik.app.ui.product

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmInk

/**
 * Only this icon has a content description, so accessibility services announce it. The other two
 * pass null and are treated as decorative.
 */
internal val backArrowIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Rounded.ArrowBack,
        "Назад",
        tint = rmInk()
    )
}

internal val scheduleIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Schedule,
        null,
        tint = rmAccent()
    )
}

internal val creditCardIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.CreditCard,
        null,
        tint = rmAccent()
    )
}

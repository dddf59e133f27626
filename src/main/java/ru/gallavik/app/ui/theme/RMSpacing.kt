package ru.gallavik.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Стандартные отступы, чтобы вёрстка оставалась однотипной в разных экранах.
 */
object RMSpacing {
    /**
     * Scale ascends in dp; neighbors differ by 4, 6, 6, 8.
     */
    val Xs = 6.dp
    val Sm = 10.dp
    val Md = 16.dp
    val Lg = 22.dp
    val Xl = 30.dp
}

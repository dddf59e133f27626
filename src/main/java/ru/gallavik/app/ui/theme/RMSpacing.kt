package ru.gallavik.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Стандартные отступы, чтобы вёрстка оставалась однотипной в разных экранах.
 */
object RMSpacing {
    /**
     * Scale ascends in dp; neighbors differ by 4, 6, 6, 8.
     */
    val xs = 6.dp
    val sm = 10.dp
    val md = 16.dp
    val lg = 22.dp
    val xl = 30.dp
}

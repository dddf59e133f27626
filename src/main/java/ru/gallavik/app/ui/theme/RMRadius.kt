package ru.gallavik.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Радиусы скругления, которые удобно использовать повторно.
 */
object RMRadius {
    /**
     * Radii ascend in dp (14, 20, 28, 36); keep Sm < Md < Lg < Xl.
     */
    val Sm = 14.dp
    val Md = 20.dp
    val Lg = 28.dp
    val Xl = 36.dp
}

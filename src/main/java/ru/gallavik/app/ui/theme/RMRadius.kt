package ru.gallavik.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Радиусы скругления, которые удобно использовать повторно.
 */
object RMRadius {
    /**
     * Radii ascend in dp (14, 20, 28, 36); keep sm < md < lg < xl.
     */
    val sm = 14.dp
    val md = 20.dp
    val lg = 28.dp
    val xl = 36.dp
}

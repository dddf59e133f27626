/*
 * Lists the app's root tabs, each pairing a Russian display title with a rounded Material icon.
 */
package ru.gallavik.app.ui.root

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each tab's ordinal and the order that entries and values() return.
 */
enum class RootTab(val title: String, val icon: ImageVector) {
    Home("Главная", Icons.Rounded.AutoAwesome),
    Video("Видео", Icons.Rounded.PlayCircle),
    Catalog("Каталог", Icons.Rounded.Apps),
    Cart("Корзина", Icons.Rounded.ShoppingBag),
    Profile("Профиль", Icons.Rounded.Person),
}

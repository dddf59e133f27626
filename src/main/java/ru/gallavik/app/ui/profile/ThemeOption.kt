/*
 * Holds one theme choice: title, optional subtitle, mode string and icon.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ThemeOption(val title: String, val subtitle: String?, val mode: String, val icon: ImageVector)

/*
 * Wraps ProfileMenu as a lazy-list item, forwarding the UI state and six navigation callbacks.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.gallavik.app.ui.root.GallaVikUiState

@Suppress("FunctionName")
private class ProfileMenuItem(
    private val state: GallaVikUiState,
    private val onOpenFavorites: () -> Unit,
    private val onOpenAddresses: () -> Unit,
    private val onOpenMyPhone: () -> Unit,
    private val onOpenSupport: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onOpenOrdersHistory: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // All six callbacks are () -> Unit and passed by position, so their order must match
        // ProfileMenu's parameters. A swap compiles silently.
        ProfileMenu(
            state,
            onOpenFavorites,
            onOpenAddresses,
            onOpenMyPhone,
            onOpenSupport,
            onOpenSettings,
            onOpenOrdersHistory
        )
    }
}

/*
 * Wraps ProfileHeader as a lazy-list item, forwarding the UI state and the logout callback it was
 * built with.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.gallavik.app.ui.root.GallaVikUiState

@Suppress("FunctionName")
private class ProfileHeaderItem(
    private val state: GallaVikUiState,
    private val onLogout: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProfileHeader(state, onLogout)
    }
}

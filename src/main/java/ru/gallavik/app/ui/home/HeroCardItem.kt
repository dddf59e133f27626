/*
 * Renders HeroCard inside a lazy list item, giving it the status text from the shared UI state and
 * the catalog callback.
 */
package ru.gallavik.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.gallavik.app.ui.root.GallaVikUiState

class HeroCardItem(
    private val state: GallaVikUiState,
    private val onOpenCatalog: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        HeroCard(statusText = state.statusText, onOpenCatalog = onOpenCatalog)
    }
}

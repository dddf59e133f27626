/*
 * Renders the home screen's gift-product rail as a lazy-list item. It hands ProductRail a fixed
 * title and subtitle, the state's giftProducts and the four callbacks.
 */
package ru.gallavik.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.root.GallaVikUiState

@Suppress("FunctionName")
private class HomeScreenGiftRail(
    private val state: GallaVikUiState,
    private val onOpenCatalog: () -> Unit,
    private val onOpenProduct: (Product) -> Unit,
    private val onAddToCart: (Product) -> Unit,
    private val onToggleFavorite: (Product) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Arguments are passed by position. The three (Product) -> Unit callbacks share a type, so
        // swapping them would still compile.
        ProductRail(
            "В подарок до 2000 ₽",
            "Когда нужно быстро и красиво",
            state.giftProducts,
            state,
            onOpenCatalog,
            onOpenProduct,
            onAddToCart,
            onToggleFavorite
        )
    }
}

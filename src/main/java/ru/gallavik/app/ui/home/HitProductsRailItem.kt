/*
 * Builds the hits rail on the home screen by passing the shared UI state, a fixed title and
 * subtitle, and the catalog, open, cart and favorite callbacks to ProductRail inside a lazy list
 * item.
 */
package ru.gallavik.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.root.GallaVikUiState

class HitProductsRailItem(
    private val state: GallaVikUiState,
    private val onOpenCatalog: () -> Unit,
    private val onOpenProduct: (Product) -> Unit,
    private val onAddToCart: (Product) -> Unit,
    private val onToggleFavorite: (Product) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ProductRail(
            title = "Хиты в наличии",
            subtitle = "То, что чаще всего берут сегодня",
            products = state.hitProducts.ifEmpty { state.heroProducts },
            state = state,
            onOpenCatalog = onOpenCatalog,
            onOpenProduct = onOpenProduct,
            onAddToCart = onAddToCart,
            onToggleFavorite = onToggleFavorite
        )
    }
}

/*
 * Builds the deals rail on the home screen: invoke, called from a lazy list item scope, passes the
 * shared UI state, a fixed title and subtitle, and the catalog, open, cart and favorite callbacks
 * to ProductRail.
 */
package ru.gallavik.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.root.GallaVikUiState

class DealProductsRailItem(
    private val state: GallaVikUiState,
    private val onOpenCatalog: () -> Unit,
    private val onOpenProduct: (Product) -> Unit,
    private val onAddToCart: (Product) -> Unit,
    private val onToggleFavorite: (Product) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ProductRail(
            title = "До 1000 ₽ и скидки",
            subtitle = "Быстрые покупки без долгих раздумий",
            products = state.dealProducts.ifEmpty { state.heroProducts },
            state = state,
            onOpenCatalog = onOpenCatalog,
            onOpenProduct = onOpenProduct,
            onAddToCart = onAddToCart,
            onToggleFavorite = onToggleFavorite
        )
    }
}

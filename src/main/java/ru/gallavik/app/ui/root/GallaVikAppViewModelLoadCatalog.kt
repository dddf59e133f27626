package ru.gallavik.app.ui.root

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.data.catalog.getFallbackProducts
import ru.gallavik.app.domain.model.Product

/**
 * Launches in viewModelScope. showsLoading only raises the loading flag; both outcomes clear
 * isCatalogLoading, so a forced spinner always ends.
 */
internal fun GallaVikAppViewModel.loadCatalog(showsLoading: Boolean = false, forceRefresh: Boolean = false) {
    viewModelScope.launch {
        if (showsLoading) {
            _uiState.update { it.copy(isCatalogLoading = true) }
        }
        // An empty response counts as success but shows the fallback products, so the screen is
        // never left with no catalog.
        runCatching { apiClient.fetchCatalog(forceRefresh = forceRefresh) }.onSuccess { catalogResponse ->
            val products = catalogResponse.items.ifEmpty { getFallbackProducts() }
            // The heavy grouping runs before update, so the update lambda only copies ready
            // values.
            val prepared = prepareCatalog(products)
            // Filters are read from the state inside update, so the visible list uses the current
            // category, query and sort.
            _uiState.update { state ->
                state.copy(
                    products = products,
                    productsById = products.associateBy(Product::id),
                    visibleProducts = visibleProducts(products, state.selectedCategory, state.query, state.sortOption, prepared.categoryIdsByProductId),
                    categories = prepared.categories,
                    categoryIdsByProductId = prepared.categoryIdsByProductId,
                    categoryTitlesByProductId = prepared.categoryTitlesByProductId,
                    catalogHeroProducts = prepared.heroProducts,
                    catalogHitProducts = prepared.hitProducts,
                    catalogNewProducts = prepared.newProducts,
                    catalogSaleProducts = prepared.dealProducts,
                    catalogGiftProducts = prepared.giftProducts,
                    catalogGoodsForIphoneRu = prepared.iphoneProducts,
                    catalogLowStockProducts = prepared.lowStockProducts,
                    isCatalogLoading = false,
                    networkMessage = "Каталог синхронизирован"
                )
            }
        }.onFailure { error ->
            Log.w("GallaVikVM", "loadCatalog failed: ${error.javaClass.simpleName}: ${error.message}", error)
            // Keep the products already shown, or the demo catalog when nothing was loaded yet
            val fallbackOrCache = _uiState.value.products.ifEmpty { getFallbackProducts() }
            // The same preparation as on success, so a failure still leaves every derived list in
            // step with products.
            val prepared = prepareCatalog(fallbackOrCache)
            _uiState.update { state ->
                state.copy(
                    products = fallbackOrCache,
                    productsById = fallbackOrCache.associateBy(Product::id),
                    visibleProducts = visibleProducts(fallbackOrCache, state.selectedCategory, state.query, state.sortOption, prepared.categoryIdsByProductId),
                    categories = prepared.categories,
                    categoryIdsByProductId = prepared.categoryIdsByProductId,
                    categoryTitlesByProductId = prepared.categoryTitlesByProductId,
                    catalogHeroProducts = prepared.heroProducts,
                    catalogHitProducts = prepared.hitProducts,
                    catalogNewProducts = prepared.newProducts,
                    catalogSaleProducts = prepared.dealProducts,
                    catalogGiftProducts = prepared.giftProducts,
                    catalogGoodsForIphoneRu = prepared.iphoneProducts,
                    catalogLowStockProducts = prepared.lowStockProducts,
                    isCatalogLoading = false,
                    networkMessage = if (fallbackOrCache === getFallbackProducts()) "Каталог временно недоступен, показан демо-режим" else "Каталог загружен из памяти",
                    errorText = error.localizedMessage
                )
            }
        }
    }
}

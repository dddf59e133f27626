/*
 * Wraps one filtering pass as a suspend function value that captures a view model, a UI state
 * snapshot and a query, and hands them to the view model's product filter.
 */
package ru.gallavik.app.ui.root

import kotlinx.coroutines.CoroutineScope
import ru.gallavik.app.domain.model.Product

/**
 * Computes the products visible for [query] from the given [state].
 */
internal class GallaVikAppViewModelUpdateQueryFiltered(
    private val model: GallaVikAppViewModel,
    private val state: GallaVikUiState,
    private val query: String,
) : suspend (CoroutineScope) -> List<Product> {

    override suspend fun invoke(scope: CoroutineScope): List<Product> {
        // The scope argument goes unused; only the captured state fields and query reach the
        // filter.
        return model.visibleProducts(
            state.products,
            state.selectedCategory,
            query,
            state.sortOption,
            state.categoryIdsByProductId,
        )
    }
}

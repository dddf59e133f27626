/*
 * Holds the catalogue and cart screen state in one MutableStateFlow and changes it in response to
 * user actions. Search text is debounced and filtered off the main thread, a sort choice refilters
 * at once, and paging raises a render limit in steps of 24. Cart changes are applied to the state
 * first, saved to the store, then sent to the API. A successful reply is passed to applyCart,
 * while a failure restores the earlier cart and sets an error message.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.data.store.GallaVikStore
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.domain.model.SortOption

class GallaVikAppViewModel(
    private val apiClient: GallaVikApiClient,
    private val store: GallaVikStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(GallaVikUiState())
    /**
     * Each updateQuery cancels the previous job, so a burst of keystrokes leads to a single filter
     * pass once typing pauses for 180 ms.
     */
    private var searchJob: Job? = null

    companion object

    fun updateQuery(query: String) {
        _uiState.update { it.copy(query = query) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Debounce typing before filtering the catalogue.
            delay(180)
            // The state is read after the delay, so products, category and sort are current, but
            // the query used is the one from this call.
            val snapshot = _uiState.value
            val filtered = withContext(Dispatchers.Default) {
                visibleProducts(snapshot.products, snapshot.selectedCategory, query, snapshot.sortOption, snapshot.categoryIdsByProductId)
            }
            // Setting the limit back to 24 returns paging to the first page of the new results.
            _uiState.update { it.copy(filteredProducts = filtered, renderedProductLimit = 24) }
            // Queries shorter than two characters are not tracked, and longer ones are cut to 40
            // characters.
            if (query.length >= 2) track("catalog_search", value = query.take(40))
        }
    }

    fun selectSort(sortOption: SortOption) {
        track("catalog_sort", value = sortOption.name)
        // Unlike search, sorting filters synchronously inside update, on the calling thread.
        _uiState.update { state ->
            state.copy(
                sortOption = sortOption,
                filteredProducts = visibleProducts(state.products, state.selectedCategory, state.query, sortOption, state.categoryIdsByProductId),
                renderedProductLimit = 24,
            )
        }
    }

    fun showMoreProducts() {
        _uiState.update { it.copy(renderedProductLimit = it.renderedProductLimit + 24) }
    }

    fun openStory(categoryId: String) {
        track("story_open", value = categoryId)
        selectCategory(categoryId)
    }

    fun addToCart(product: Product) {
        track("add_to_cart", product = product, value = "card")
        val previous = _uiState.value.cart
        val token = _uiState.value.customerToken
        // The API receives an absolute quantity taken from the snapshot: a product held twice is
        // sent as 3.
        val nextQuantity = (previous[product.id] ?: 0) + 1
        _uiState.update { state -> state.copy(cart = state.cart + (product.id to nextQuantity)) }
        viewModelScope.launch {
            store.saveCart(_uiState.value.cart)
            runCatching {
                apiClient.setCartItem(product.id, nextQuantity, guestIdFor(token), token)
            }.onSuccess(::applyCart)
                .onFailure { error ->
                    _uiState.update { it.copy(cart = previous, errorMessage = "Не удалось обновить корзину: ${error.localizedMessage}") }
                    store.saveCart(previous)
                }
        }
    }

    fun removeFromCart(product: Product) {
        track("cart_remove", product = product)
        val previous = _uiState.value.cart
        val token = _uiState.value.customerToken
        // The quantity never goes below zero. Going from 1 to 0 removes the key from the map
        // instead of storing a zero.
        val nextQuantity = ((previous[product.id] ?: 0) - 1).coerceAtLeast(0)
        _uiState.update { state ->
            state.copy(
                cart = if (nextQuantity == 0) state.cart - product.id else state.cart + (product.id to nextQuantity),
            )
        }
        viewModelScope.launch {
            store.saveCart(_uiState.value.cart)
            runCatching {
                apiClient.setCartItem(product.id, nextQuantity, guestIdFor(token), token)
            }.onSuccess(::applyCart)
                .onFailure { error ->
                    _uiState.update { it.copy(cart = previous, errorMessage = "Не удалось обновить корзину: ${error.localizedMessage}") }
                    store.saveCart(previous)
                }
        }
    }

}

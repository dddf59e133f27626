/*
 * Holds app-wide UI state in a single state flow and applies user actions to it: recently viewed
 * products, delivery addresses and the chosen phone model. Each action rewrites the state
 * atomically with update, then launches a coroutine that persists the value read from the flow to
 * the store.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.data.store.GallaVikStore
import ru.gallavik.app.domain.model.DeliveryAddress
import ru.gallavik.app.domain.model.Product

class GallaVikAppViewModel(private val store: GallaVikStore) : ViewModel() {
    private val _uiState = MutableStateFlow(GallaVikUiState())

    /**
     * Example: viewing b with history [a, b, c] gives [b, a, c]; a new id on a full list of 12
     * drops the oldest.
     */
    fun markViewed(product: Product) {
        track("product_view", product = product)
        // Most recent first, without duplicates, at most 12 entries.
        _uiState.update { state ->
            state.copy(recentlyViewed = (listOf(product.id) + state.recentlyViewed.filter { it != product.id }).take(12))
        }
        viewModelScope.launch { store.saveRecentlyViewed(_uiState.value.recentlyViewed) }
    }

    fun saveDeliveryAddress(address: DeliveryAddress) {
        _uiState.update { state ->
            val withoutSame = state.deliveryAddresses.filterNot { it.id == address.id }
            // An address saved into an otherwise empty list becomes the default even if not marked
            // so.
            val shouldBeDefault = address.isDefault || withoutSame.isEmpty()
            val normalized = address.copy(isDefault = shouldBeDefault)
            // The saved address always moves to the front; when it is default, every other address
            // is cleared so it is the only default.
            val addresses = if (shouldBeDefault) listOf(normalized) + withoutSame.map { it.copy(isDefault = false) } else listOf(normalized) + withoutSame
            state.copy(deliveryAddresses = addresses)
        }
        viewModelScope.launch {
            store.saveDeliveryAddresses(_uiState.value.deliveryAddresses)
        }
        track("delivery_selected", title = address.title)
    }

    fun selectDefaultAddress(address: DeliveryAddress) {
        _uiState.update { state ->
            val addresses = state.deliveryAddresses.map { it.copy(isDefault = it.id == address.id) }
            state.copy(deliveryAddresses = addresses)
        }
        viewModelScope.launch {
            store.saveDeliveryAddresses(_uiState.value.deliveryAddresses)
        }
    }

    fun deleteDeliveryAddress(address: DeliveryAddress) {
        _uiState.update { state ->
            val addresses = state.deliveryAddresses.filterNot { it.id == address.id }
            // If no default is left, the first remaining address becomes the default.
            val normalized = if (addresses.any { it.isDefault } || addresses.isEmpty()) addresses else addresses.mapIndexed { index, item -> item.copy(isDefault = index == 0) }
            state.copy(deliveryAddresses = normalized)
        }
        viewModelScope.launch {
            store.saveDeliveryAddresses(_uiState.value.deliveryAddresses)
        }
    }

    fun saveSelectedPhoneModel(model: String) {
        // Only the first 40 characters go to tracking, while state and store keep the full string.
        track("phone_model_selected", title = model.take(40))
        _uiState.update { it.copy(selectedPhoneModel = model) }
        viewModelScope.launch { store.saveSelectedPhoneModel(model) }
    }

}

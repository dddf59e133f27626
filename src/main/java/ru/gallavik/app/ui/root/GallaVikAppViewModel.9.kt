/*
 * Keeps the cart and favorites in UI state matched to the server and saved to the local store.
 * Server responses pass through applyCart and applyFavorites, which update _uiState and then
 * persist the same values through store. Requests are keyed by sessionId while no customer token
 * is set, and by the token otherwise. mergeGuestStateIntoCustomer folds the session's guest items
 * into the customer's.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.domain.model.CartDto
import ru.gallavik.app.domain.model.FavoritesDto

class GallaVikAppViewModel : ViewModel() {
    private fun refreshServerState() {
        // Read once before launching, so both requests use the same identity.
        val token = _uiState.value.customerToken
        viewModelScope.launch {
            // Each fetch has its own runCatching, so a failed cart fetch still lets favorites
            // load, and a failure leaves that part of the state unchanged.
            runCatching {
                apiClient.fetchCart(guestId = guestIdFor(token), customerToken = token)
            }.onSuccess(::applyCart)
            runCatching {
                apiClient.fetchFavorites(guestId = guestIdFor(token), customerToken = token)
            }.onSuccess(::applyFavorites)
        }
    }

    // If a merge fails, the customer's own server state is loaded instead.
    private suspend fun mergeGuestStateIntoCustomer(token: String) {
        runCatching {
            apiClient.mergeGuestCartIntoCustomer(guestId = sessionId, customerToken = token)
        }.onSuccess(::applyCart)
            .onFailure {
                runCatching {
                    apiClient.fetchCart(guestId = null, customerToken = token)
                }.onSuccess(::applyCart)
            }
        runCatching {
            apiClient.mergeGuestFavoritesIntoCustomer(guestId = sessionId, customerToken = token)
        }.onSuccess(::applyFavorites)
            .onFailure {
                runCatching {
                    apiClient.fetchFavorites(guestId = null, customerToken = token)
                }.onSuccess(::applyFavorites)
            }
    }

    private fun applyCart(cartDto: CartDto) {
        // Entries with quantity zero or less are dropped, and a repeated productId keeps its last
        // quantity, so (A,2),(B,0),(A,3) gives {A=3}.
        val cart = cartDto.items
            .filter { it.quantity > 0 }
            .associate { it.productId to it.quantity }
        _uiState.update { it.copy(cart = cart) }
        // The UI gets the new cart first, and saving runs in its own coroutine.
        viewModelScope.launch { store.saveCart(cart) }
    }

    private fun applyFavorites(favoritesDto: FavoritesDto) {
        // Duplicate ids collapse into one.
        val favorites = favoritesDto.productIds.toSet()
        _uiState.update { it.copy(favorites = favorites) }
        viewModelScope.launch { store.saveFavorites(favorites) }
    }

    // Guests are identified by the session id only while no customer token is set.
    private fun guestIdFor(token: String?): String? = if (token.isNullOrBlank()) sessionId else null

    companion object
}

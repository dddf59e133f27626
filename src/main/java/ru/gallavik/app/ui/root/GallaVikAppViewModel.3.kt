/*
 * Keeps the screen's state in one MutableStateFlow and runs cart clearing and order checkout
 * against the remote API, copying the cart to local storage as it goes. Clearing is optimistic:
 * state and storage are emptied first, then the server's reply is passed to applyCart, or the
 * earlier cart is put back on failure. Checkout checks the trimmed input at once, then builds and
 * sends the order inside viewModelScope from a state snapshot taken at call time.
 */
package ru.gallavik.app.ui.root

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.data.store.GallaVikStore
import ru.gallavik.app.domain.model.CreateOrderPayload
import ru.gallavik.app.domain.model.OrderCustomerPayload
import ru.gallavik.app.domain.model.OrderDeliveryPayload
import ru.gallavik.app.domain.model.OrderItemPayload

class GallaVikAppViewModel(application: Application) : ViewModel() {
    private val store = GallaVikStore(application)
    private val apiClient = GallaVikApiClient()
    private val _uiState = MutableStateFlow(GallaVikUiState())

    companion object

    fun clearCart() {
        track("cart_clear")
        // The cart and token are captured before the state is emptied so that the failure branch
        // can restore exactly this cart.
        val previous = _uiState.value.cart
        val token = _uiState.value.customerToken
        _uiState.update { current -> current.copy(cart = emptyMap()) }
        viewModelScope.launch {
            store.saveCart(emptyMap())
            // runCatching turns any exception from the request into the onFailure branch, which
            // rolls back both the in-memory state and storage.
            runCatching { apiClient.clearCart(guestIdFor(token), token) }
                .onSuccess(::applyCart)
                .onFailure { error ->
                    // Restore the previous cart when the server could not clear it
                    _uiState.update { current -> current.copy(cart = previous, error = "Не удалось очистить корзину: ${error.localizedMessage}") }
                    store.saveCart(previous)
                }
        }
    }

    fun submitOrder(
        name: String,
        phone: String,
        email: String,
        deliveryType: String,
        address: String,
        comment: String,
    ) {
        // This one snapshot feeds the checks, the payload, the token and the user id, so later
        // state changes do not affect an order already being sent.
        val current = _uiState.value
        val cleanName = name.trim()
        val cleanPhone = phone.trim()
        val cleanEmail = email.trim().lowercase().ifBlank { null }
        val cleanAddress = address.trim()
        val cleanComment = comment.trim().ifBlank { null }

        if (current.cartRows.isEmpty()) {
            _uiState.update { it.copy(checkoutError = "Корзина пустая") }
            return
        }
        // Lengths are checked after trimming, so " 12345 " counts as 5 characters and is rejected.
        if (cleanName.length < 2 || cleanPhone.length < 7) {
            _uiState.update { it.copy(checkoutError = "Укажите имя и телефон") }
            return
        }
        // Every delivery type other than "pickup" requires an address.
        if (deliveryType != "pickup" && cleanAddress.isBlank()) {
            _uiState.update { it.copy(checkoutError = "Укажите адрес доставки") }
            return
        }

        track("checkout_submit", deliveryType = deliveryType, total = current.cartTotal)
        viewModelScope.launch {
            // checkoutError also carries progress and success messages, and the previous
            // createdOrder is cleared before the request.
            _uiState.update { it.copy(busy = true, checkoutError = "Создаём заказ", createdOrder = null) }
            val payload = CreateOrderPayload(
                customer = OrderCustomerPayload(
                    userId = current.user?.id,
                    name = cleanName,
                    phone = cleanPhone,
                    email = cleanEmail,
                    comment = cleanComment,
                ),
                delivery = OrderDeliveryPayload(
                    type = deliveryType,
                    address = cleanAddress.ifBlank { null },
                    courierInterval = if (deliveryType == "pickup") "Сегодня" else null,
                ),
                items = current.cartRows.map { (product, quantity) ->
                    OrderItemPayload(productId = product.id, quantity = quantity)
                },
            )
            runCatching {
                apiClient.createOrder(payload = payload, token = current.customerToken, guestId = guestIdFor(current.customerToken))
            }.onSuccess { order ->
                track("order_created", total = order.total, params = mapOf("orderId" to order.displayNumber))
                _uiState.update { state ->
                    state.copy(
                        busy = false,
                        checkoutError = "Заказ ${order.displayNumber} создан",
                        createdOrder = order,
                        cart = emptyMap(),
                    )
                }
                // Storage is emptied only after the server confirms the order; on failure the cart
                // stays intact.
                store.saveCart(emptyMap())
                // Orders are reloaded only for a signed-in user; guests skip this step.
                current.user?.id?.let { customerId -> loadOrders(customerId, current.customerToken) }
            }.onFailure { error ->
                _uiState.update { it.copy(busy = false, checkoutError = error.localizedMessage ?: "Не удалось создать заказ") }
            }
        }
    }

    fun resetCheckout() {
        // This clears the finished order so the form can be used again.
        _uiState.update { it.copy(createdOrder = null, checkoutError = "Заполните данные для оформления") }
    }

}

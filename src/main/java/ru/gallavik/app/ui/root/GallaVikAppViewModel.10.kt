/*
 * Keeps the screen's UI state in a single MutableStateFlow and updates it from auth and favorites
 * actions. Favorite changes are applied optimistically: the new set is shown and saved to the
 * store first, then sent to the API client with a guest id and the customer token. A failed call
 * restores the earlier set in both the state and the store, and sets an error message.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.data.store.GallaVikStore
import ru.gallavik.app.domain.model.PhoneAuthStartResponse
import ru.gallavik.app.domain.model.Product

class GallaVikAppViewModel(
    internal val apiClient: GallaVikApiClient,
    private val store: GallaVikStore,
) : ViewModel() {
    /**
     * The initial alert draft has type "SINGLE" and one default condition, so the alert form
     * starts with one condition row.
     */
    internal val _uiState = MutableStateFlow(
        GallaVikUiState(
            alertDraft = AlertDraftDto(
                type = "SINGLE",
                conditions = listOf(AlertConditionDto()),
            ),
        ),
    )

    companion object

    /**
     * Returns the fallback only when the SMS was sent; otherwise maps known reason codes to user
     * messages, shows any unknown reason code verbatim, and uses a generic text when the reason is
     * null.
     */
    private fun smsAuthStatusText(response: PhoneAuthStartResponse, fallback: String): String {
        if (response.smsSent) return fallback
        return when (response.reason) {
            "SMS_AERO_INSUFFICIENT_BALANCE", "SMS_AERO_HTTP_402" ->
                "SMS временно недоступна: недостаточно средств на балансе SMS Aero. Используйте Telegram."
            "SMS_AERO_PHONE_BLACKLISTED" ->
                "SMS-сервис не принимает этот номер. Используйте Telegram или другой номер."
            "SMS_AERO_PHONE_INVALID" ->
                "SMS-сервис отклонил номер. Проверьте формат 79999999999."
            "SMS_AERO_TIMEOUT" ->
                "SMS-сервис не ответил вовремя. Попробуйте ещё раз или используйте Telegram."
            null -> "SMS не отправлена: проверьте настройки"
            else -> "SMS не отправлена: ${response.reason}"
        }
    }

    /**
     * Returns true at once when consent is already accepted; otherwise it sets authMessage and
     * returns false, leaving the caller to decide whether to proceed.
     */
    private fun ensureLegalConsentForAuth(): Boolean {
        if (_uiState.value.hasAcceptedRequiredLegalConsent) return true
        _uiState.update {
            it.copy(
                authMessage = "Перед входом нужно принять политику конфиденциальности и условия использования",
            )
        }
        return false
    }

    fun toggleFavorite(product: Product) {
        track("favorite_toggle", product)
        // The set and the token are read before the optimistic update, so the rollback and the API
        // call both use values from the moment of the tap.
        val previous = _uiState.value.favorites
        val token = _uiState.value.customerToken
        // The direction comes from the pre-update set: if favorites is {5} and product 5 is
        // toggled, willAdd is false and the id is removed.
        val willAdd = !previous.contains(product.id)
        // Optimistic local update; rolled back if the server call fails.
        _uiState.update { state ->
            state.copy(
                favorites = if (willAdd) state.favorites + product.id else state.favorites - product.id,
            )
        }
        viewModelScope.launch {
            // Persisted before the network call, so the store holds the optimistic set even if the
            // request is still pending.
            store.saveFavorites(_uiState.value.favorites)
            runCatching {
                if (willAdd) {
                    apiClient.addFavorite(product.id, guestIdFor(token), token)
                } else {
                    apiClient.removeFavorite(product.id, guestIdFor(token), token)
                }
            }.onSuccess { applyFavorites(it) }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            favorites = previous,
                            error = "Не удалось обновить избранное: ${error.localizedMessage}",
                        )
                    }
                    // The store is reset as well, so the persisted set matches the restored state.
                    store.saveFavorites(previous)
                }
        }
    }

    fun clearFavorites() {
        // Same optimistic pattern as toggleFavorite: the pre-clear set is kept for rollback on
        // failure.
        val previous = _uiState.value.favorites
        val token = _uiState.value.customerToken
        // Optimistic local update; rolled back if the server call fails.
        _uiState.update { it.copy(favorites = emptySet()) }
        viewModelScope.launch {
            store.saveFavorites(emptySet())
            runCatching {
                apiClient.clearFavorites(guestIdFor(token), token)
            }.onSuccess { applyFavorites(it) }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            favorites = previous,
                            error = "Не удалось очистить избранное: ${error.localizedMessage}",
                        )
                    }
                    store.saveFavorites(previous)
                }
        }
    }
}

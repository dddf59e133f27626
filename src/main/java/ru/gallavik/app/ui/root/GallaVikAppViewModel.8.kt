/*
 * Holds profile and session state in one state flow. Saving a name checks the input, calls the API
 * client, then passes the returned session to saveSession. saveSession resets the auth fields,
 * stores the session and reloads orders. Validation and network failures are reported in
 * authMessage rather than thrown.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.data.store.GallaVikStore
import ru.gallavik.app.domain.model.AuthSessionResponse

class GallaVikAppViewModel : ViewModel() {
    private val apiClient = GallaVikApiClient()
    private lateinit var store: GallaVikStore
    /**
     * Every change goes through update with copy, which applies each change atomically, so
     * coroutines updating different fields do not drop each other's writes.
     */
    private val _uiState = MutableStateFlow(GallaVikUiState())

    companion object

    /**
     * Needs a non-blank token and a trimmed name of at least two characters. For example, "  A "
     * trims to "A" and is rejected before any network call.
     */
    fun saveProfileName(name: String) {
        val token = _uiState.value.customerToken
        if (token.isNullOrBlank()) {
            _uiState.update { it.copy(authMessage = "Войдите заново, чтобы сохранить имя.") }
            return
        }
        val cleanName = name.trim()
        if (cleanName.length < 2) {
            _uiState.update { it.copy(authMessage = "Введите имя минимум из двух символов.") }
            return
        }

        viewModelScope.launch {
            // On success, saveSession clears isVerifyingAuth. On failure, the handler below clears
            // it.
            _uiState.update { it.copy(isVerifyingAuth = true, authMessage = "Сохраняем имя") }
            runCatching {
                apiClient.updateProfileName(cleanName, token)
            }.onSuccess { session ->
                saveSession(session, source = "profile")
                // Runs after saveSession, so it replaces the needsProfileSetup and authMessage
                // values derived from the session.
                _uiState.update {
                    it.copy(
                        needsProfileSetup = false,
                        authMessage = "Профиль обновлён"
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isVerifyingAuth = false,
                        authMessage = error.localizedMessage ?: "Не удалось сохранить имя"
                    )
                }
            }
        }
    }

    /**
     * Only hides the prompt locally. Nothing is sent or stored.
     */
    fun skipProfileNamePrompt() {
        _uiState.update {
            it.copy(
                needsProfileSetup = false,
                authMessage = "Имя можно добавить позже."
            )
        }
    }

    /**
     * needsProfileSetup is true only when the session is explicitly new or incomplete, so a null
     * flag does not raise it. A fixed default login gives an empty name draft. All pending
     * auth-code fields are reset.
     */
    private fun saveSession(session: AuthSessionResponse, source: String) {
        track("auth_verified", source = source, properties = mapOf("customerId" to session.user.id))
        _uiState.update {
            it.copy(
                customer = session.user,
                customerToken = session.token,
                authMessage = "Вы вошли как ${session.user.email.ifBlank { session.user.login }}",
                needsProfileSetup = session.isNewCustomer == true || session.profileComplete == false,
                profileNameDraft = session.user.login.takeUnless { it == "Клиент Реал Маркет" }
                    .orEmpty(),
                isRequestingAuthCode = false,
                isVerifyingAuth = false,
                authRequestId = null,
                authTarget = null,
                authChannel = null,
                authCodeExpiresAt = null,
                authDebugCode = null,
                authCodeInput = ""
            )
        }
        // Runs one after another in a single coroutine, after the state update above.
        viewModelScope.launch {
            store.saveSession(session.token, session.user)
            mergeGuestStateIntoCustomer(session.token)
            loadOrders(session.user.id, session.token)
        }
    }

    private fun loadOrders(customerId: String, token: String) {
        viewModelScope.launch {
            // Clears the loading flag on both outcomes. On failure the previous orders list is
            // kept.
            _uiState.update { it.copy(isLoadingOrders = true) }
            runCatching {
                apiClient.fetchCustomerOrders(customerId, token)
            }.onSuccess { response ->
                _uiState.update { it.copy(orders = response.items, isLoadingOrders = false) }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isLoadingOrders = false,
                        authMessage = "Не удалось загрузить заказы: ${error.localizedMessage}"
                    )
                }
            }
        }
    }

}

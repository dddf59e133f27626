/*
 * Runs a two-step Telegram sign-in and reports its progress through _uiState. startTelegramAuth
 * asks the API for a session ID, app token and bot link, and stores them in the state.
 * refreshTelegramAuthStatus later reads those values back, polls the status and completes the
 * session once the contact is verified, so the start call must come first. Both methods return at
 * once when ensureLegalConsentForAuth is false. Loading flags and authMessage describe each step,
 * and errors become messages instead of propagating.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.gallavik.app.core.network.GallaVikApiClient

class GallaVikAppViewModel(
    private val apiClient: GallaVikApiClient
) : ViewModel() {
    private val _uiState = MutableStateFlow(GallaVikUiState())
    private var sessionId: String? = null

    fun startTelegramAuth(name: String, email: String, city: String) {
        if (!ensureLegalConsentForAuth()) return
        val cleanName = name.trim()
        val cleanEmail = email.trim().lowercase().takeIf { it.isNotBlank() }
        val cleanCity = city.trim().takeIf { it.isNotBlank() }
        track("auth_start", null, "telegram")
        viewModelScope.launch {
            _uiState.update {
                it.copy(isAuthLoading = true, authMessage = "Готовим вход через Telegram")
            }
            // runCatching catches any exception from the API call, so a network error only clears
            // isAuthLoading and sets a message.
            runCatching {
                apiClient.startTelegramAuth(
                    clientName = cleanName.ifBlank { null },
                    email = cleanEmail,
                    city = cleanCity
                )
            }.onSuccess { response ->
                _uiState.update {
                    it.copy(
                        isAuthLoading = false,
                        telegramSessionId = response.sessionId,
                        telegramAppToken = response.appToken,
                        telegramBotUrl = response.botUrl,
                        authMessage = if (response.botUrl == null) {
                            "Telegram-вход временно недоступен"
                        } else {
                            "Откройте Telegram, нажмите Start и поделитесь контактом"
                        }
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isAuthLoading = false,
                        authMessage = error.localizedMessage ?: "Не удалось начать Telegram-вход"
                    )
                }
            }
        }
    }

    fun refreshTelegramAuthStatus() {
        if (!ensureLegalConsentForAuth()) return
        // This reads the session ID that startTelegramAuth stored in the state, so a missing or
        // blank value stops here before any network call.
        val sessionId = _uiState.value.telegramSessionId
        if (sessionId.isNullOrBlank()) {
            _uiState.update { it.copy(authMessage = "Сначала начните вход через Telegram") }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(isTelegramCheckLoading = true, authMessage = "Проверяем Telegram")
            }
            runCatching {
                // The token is read from the state inside the coroutine and may be null if the
                // start response had none.
                val appToken = _uiState.value.telegramAppToken
                val status = apiClient.fetchTelegramAuthStatus(sessionId, appToken)
                // The session is only completed once the contact has been verified
                val session = if (status.verified || status.status == "contact_verified") {
                    apiClient.completeTelegramAuth(sessionId, appToken)
                } else {
                    null
                }
                session to status.status
            }.onSuccess { (session, status) ->
                if (session != null) {
                    saveSession(session, source = "telegram")
                } else {
                    _uiState.update {
                        it.copy(
                            isTelegramCheckLoading = false,
                            authMessage = when (status) {
                                "pending" -> "Откройте Telegram и нажмите Start"
                                "contact_required" -> "В Telegram нажмите «Поделиться контактом»"
                                else -> "Статус Telegram: $status"
                            }
                        )
                    }
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isTelegramCheckLoading = false,
                        authMessage = error.localizedMessage ?: "Не удалось проверить Telegram"
                    )
                }
            }
        }
    }

    companion object
}

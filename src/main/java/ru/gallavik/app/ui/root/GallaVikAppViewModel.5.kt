/*
 * Runs a phone-number SMS sign-in flow: it requests a code, can resend it, and checks the entered
 * code. Each call first checks consent and input, then launches a coroutine that marks the state
 * busy, calls the API client and turns the result into one status text. Resend and verify read the
 * session id that a successful start stored in the UI state, so they cannot reach the network
 * before startPhoneAuth succeeds.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.core.network.GallaVikApiClient

class GallaVikAppViewModel : ViewModel() {
    /**
     * One client per view model, pointed at the default base URL, serves all three auth calls.
     */
    private val apiClient = GallaVikApiClient(GallaVikApiClient.DEFAULT_BASE_URL)
    private val _uiState = MutableStateFlow(GallaVikUiState())
    private var sessionId: String? = null

    companion object

    fun startPhoneAuth(phone: String, name: String = "") {
        if (!ensureLegalConsentForAuth()) return
        val cleanPhone = phone.trim()
        // Only length is checked: a trimmed phone of six characters or fewer gets a hint, and no
        // request or tracking event is sent.
        if (cleanPhone.length < 7) {
            _uiState.update { it.copy(statusText = "Введите телефон для SMS") }
            return
        }
        track("auth_start", source = "sms")
        viewModelScope.launch {
            _uiState.update {
                it.copy(loadingVitrine = true, statusText = "Отправляем SMS-код")
            }

            // Any thrown error lands in onFailure, which shows the exception's localized message
            // or, if it has none, a fixed fallback text.
            runCatching {
                apiClient.startPhoneAuth(phone = cleanPhone, name = null)
            }.onSuccess { response ->
                _uiState.update {
                    // Storing the returned session id is what enables resend and verify, and the
                    // phone sent back by the server replaces the typed one.
                    it.copy(
                        phoneAuthSessionId = response.sessionId,
                        phoneAuthPhone = response.phone,
                        loadingVitrine = false,
                        statusText = smsAuthStatusText(
                            response = response,
                            fallback = "SMS-код отправлен на ${response.phone}",
                        ),
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        loadingVitrine = false,
                        statusText = error.localizedMessage ?: "Не удалось отправить SMS",
                    )
                }
            }
        }
    }

    fun resendPhoneAuth() {
        if (!ensureLegalConsentForAuth()) return
        // Read once before launching, so the request uses the id present at call time.
        val phoneAuthSessionId = _uiState.value.phoneAuthSessionId
        if (phoneAuthSessionId.isNullOrBlank()) {
            _uiState.update { it.copy(statusText = "Сначала запросите SMS-код") }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(loadingVitrine = true, statusText = "Повторно отправляем SMS")
            }

            runCatching {
                apiClient.resendPhoneAuth(phoneAuthSessionId)
            }.onSuccess { response ->
                _uiState.update {
                    // The session id stays as it was, and only the phone and status text are
                    // refreshed.
                    it.copy(
                        phoneAuthPhone = response.phone,
                        loadingVitrine = false,
                        statusText = smsAuthStatusText(
                            response = response,
                            fallback = "SMS-код отправлен повторно",
                        ),
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        loadingVitrine = false,
                        statusText = error.localizedMessage ?: "Не удалось повторить SMS",
                    )
                }
            }
        }
    }

    fun verifyPhoneAuthCode(code: String) {
        if (!ensureLegalConsentForAuth()) return
        val phoneAuthSessionId = _uiState.value.phoneAuthSessionId
        val cleanCode = code.trim()
        if (phoneAuthSessionId.isNullOrBlank()) {
            _uiState.update { it.copy(statusText = "Сначала запросите SMS-код") }
            return
        }
        // For example, " 123 " trims to "123", which has length 3, so it is rejected before any
        // request.
        if (cleanCode.length < 4) {
            _uiState.update { it.copy(statusText = "Введите код из SMS") }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(phoneAuthVerifying = true, statusText = "Проверяем SMS-код")
            }

            runCatching {
                apiClient.verifyPhoneAuth(phoneAuthSessionId = phoneAuthSessionId, code = cleanCode)
            }.onSuccess { session ->
                saveSession(session = session, source = "sms")
            }.onFailure { error ->
                _uiState.update {
                    // In this method only this branch resets phoneAuthVerifying, while success
                    // hands the session to saveSession with the "sms" source tag.
                    it.copy(
                        phoneAuthVerifying = false,
                        statusText = error.localizedMessage ?: "Не удалось войти по SMS",
                    )
                }
            }
        }
    }

}

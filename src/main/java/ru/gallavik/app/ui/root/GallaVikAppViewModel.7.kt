/*
 * Keeps the screen's state in one MutableStateFlow and runs password reset and logout against the
 * API client and the local store. Password reset takes two calls in order: requestPasswordReset
 * saves the email returned by the server in pendingAuthEmail, and resetPassword reads it back from
 * state. Each request runs in viewModelScope and sets a busy flag first. A failed request clears
 * that flag and shows the error text. Logout clears state at once, then clears the stored session.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.data.store.GallaVikStore

class GallaVikAppViewModel(
    private val apiClient: GallaVikApiClient,
    private val store: GallaVikStore,
) : ViewModel() {
    /**
     * Every change goes through update with copy, so fields a step does not name keep their
     * values.
     */
    private val _uiState = MutableStateFlow(GallaVikUiState())

    companion object

    fun requestPasswordReset(email: String) {
        if (!ensureLegalConsentForAuth()) return
        val cleanEmail = email.trim().lowercase()
        if (!cleanEmail.contains("@")) {
            _uiState.update { it.copy(message = "Введите email для восстановления") }
            return
        }
        track("auth_start", screen = "password_reset")
        viewModelScope.launch {
            _uiState.update { it.copy(message = "Отправляем код восстановления", isSendingResetCode = true) }
            runCatching { apiClient.requestPasswordReset(cleanEmail) }
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            message = if (response.emailSent) "Если профиль есть, код придёт на ${response.email}" else "Код создан, письмо пока не отправлено",
                            isSendingResetCode = false,
                            pendingAuthEmail = response.email,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            message = error.localizedMessage ?: "Не удалось отправить код",
                            isSendingResetCode = false,
                        )
                    }
                }
        }
    }

    fun resetPassword(code: String, newPassword: String) {
        if (!ensureLegalConsentForAuth()) return
        // The email comes from state, so it stays blank until a reset request has succeeded, and
        // the check below then rejects the call.
        val cleanEmail = _uiState.value.pendingAuthEmail.trim().lowercase()
        val cleanCode = code.trim()
        val cleanPassword = newPassword.trim()
        // Both values are trimmed before their length checks, so "12 " counts as 2 and fails the
        // minimum of 4.
        if (cleanEmail.isBlank() || cleanCode.length < 4 || cleanPassword.length < 8) {
            _uiState.update { it.copy(message = "Введите код и новый пароль от 8 символов") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(message = "Обновляем пароль", isResettingPassword = true) }
            runCatching { apiClient.resetPassword(cleanEmail, cleanCode, cleanPassword) }
                .onSuccess { authSession ->
                    saveSession(authSession, "password_reset")
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            message = error.localizedMessage ?: "Не удалось обновить пароль",
                            isResettingPassword = false,
                        )
                    }
                }
        }
    }

    fun logout() {
        track("auth_logout")
        // State is cleared synchronously, so the user and orders disappear before the store work
        // below finishes.
        _uiState.update {
            it.copy(
                user = null,
                session = null,
                orders = emptyList(),
                message = "Войдите, чтобы видеть заказы и персональные подборки",
                isAuthBusy = false,
                authToken = "",
            )
        }
        // The stored session is cleared before refreshServerState runs.
        viewModelScope.launch {
            store.clearSession()
            refreshServerState()
        }
    }
}

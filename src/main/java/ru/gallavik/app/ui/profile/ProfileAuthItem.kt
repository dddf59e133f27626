/*
 * Wraps AuthCard as a lazy-list item. It holds the UI state and thirteen callbacks covering
 * Telegram, SMS, profile name, email login, registration, password reset and legal consent, and
 * forwards them unchanged. Content is a LazyItemScope extension, so it can only be called where
 * that receiver is in scope.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.gallavik.app.ui.root.GallaVikUiState

@Suppress("FunctionName")
private class ProfileAuthItem(
    private val state: GallaVikUiState,
    private val onStartTelegram: (name: String, email: String, city: String) -> Unit,
    private val onCheckTelegram: () -> Unit,
    private val onStartSms: (phone: String, name: String) -> Unit,
    private val onResendSms: () -> Unit,
    private val onVerifySms: (code: String) -> Unit,
    private val onSaveProfileName: (firstName: String) -> Unit,
    private val onSkipProfileName: () -> Unit,
    private val onLoginWithPassword: (email: String, password: String) -> Unit,
    private val onRegister: (email: String, login: String, phone: String, password: String) -> Unit,
    private val onVerifyRegistration: (code: String) -> Unit,
    private val onRequestReset: (email: String) -> Unit,
    private val onResetPassword: (code: String, password: String) -> Unit,
    private val onAcceptLegalConsent: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Arguments are positional and must follow AuthCard's parameter order. Several share a
        // type: onCheckTelegram, onResendSms, onSkipProfileName and onAcceptLegalConsent are () ->
        // Unit, while onVerifySms, onVerifyRegistration and onRequestReset are (String) -> Unit. A
        // reorder would compile but wire the wrong action.
        AuthCard(
            state,
            onStartTelegram,
            onCheckTelegram,
            onStartSms,
            onResendSms,
            onVerifySms,
            onSaveProfileName,
            onSkipProfileName,
            onLoginWithPassword,
            onRegister,
            onVerifyRegistration,
            onRequestReset,
            onResetPassword,
            onAcceptLegalConsent
        )
    }
}

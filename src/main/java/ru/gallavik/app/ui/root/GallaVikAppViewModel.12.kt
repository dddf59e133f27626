/*
 * Holds the screen state in one StateFlow, seeded from the built-in catalog and orders, and turns
 * user actions into state changes plus background work. Support submission validates the text,
 * calls track, then launches the ticket request with a submitting flag raised around it. Theme,
 * video-mute and consent setters update state first, so the UI reacts at once, then persist the
 * value through the store inside viewModelScope.
 */
package ru.gallavik.app.ui.root

import android.os.Build
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.data.store.GallaVikStore
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.domain.model.SupportTicketCreatePayload
import androidx.lifecycle.ViewModel

class GallaVikAppViewModel(
    private val apiClient: GallaVikApiClient,
    private val store: GallaVikStore,
) : ViewModel() {
    /**
     * selectedProduct uses first(), which throws on an empty list, so the built-in catalog must
     * hold at least one item.
     */
    private val _uiState = MutableStateFlow(
        GallaVikUiState(
            catalog = BuiltInCatalog.items,
            orders = BuiltInCatalog.initialOrders,
            selectedProduct = BuiltInCatalog.items.first(),
        ),
    )
    val uiState: StateFlow<GallaVikUiState> = _uiState.asStateFlow()

    fun submitSupportTicket(
        topic: String,
        message: String,
        product: Product?,
    ) {
        // A blank topic falls back to "app". The message is checked after trimming: "  hi  "
        // becomes "hi" (2 characters), so only the prompt message is set and nothing is sent.
        val safeTopic = topic.ifBlank { "app" }
        val trimmedMessage = message.trim()
        if (trimmedMessage.length < 5) {
            _uiState.update { current ->
                current.copy(supportMessage = "Напишите вопрос подробнее — минимум 5 символов.")
            }
            return
        }
        // Returns silently while an earlier ticket is still flagged as submitting. Both the
        // success and failure branches clear that flag.
        if (_uiState.value.isSubmittingSupportTicket) return
        // A single snapshot feeds both the track props and the request, so they share the same
        // session id, phone models and customer token.
        val current = _uiState.value
        track(
            event = "support_request_submit",
            product = product,
            source = "android_support",
            props = mapOf(
                "topic" to safeTopic,
                "text" to trimmedMessage.take(280),
                "selectedPhoneModel" to current.selectedPhoneModel,
                "detectedPhoneModel" to current.detectedPhoneModel,
            ),
        )
        // The subject is the first 90 characters of the trimmed message, and text carries all of
        // it. The track props get at most 280 characters.
        val request = SupportTicketCreatePayload(
            topic = safeTopic,
            subject = trimmedMessage.take(90),
            text = trimmedMessage,
            platform = "android",
            appVersion = "0.1.0",
            productId = product?.id,
            productName = product?.name,
            deviceInfo = mapOf(
                "analyticsSessionId" to current.sessionId,
                "source" to "android_profile_support",
                "selectedPhoneModel" to current.selectedPhoneModel,
                "detectedPhoneModel" to current.detectedPhoneModel,
                "manufacturer" to (Build.MANUFACTURER ?: ""),
                "model" to (Build.MODEL ?: ""),
            ),
        )
        viewModelScope.launch {
            _uiState.update { it.copy(supportMessage = "Отправляем обращение", isSubmittingSupportTicket = true, supportNumber = null) }
            // runCatching routes any thrown exception to onFailure, which falls back to a fixed
            // message when localizedMessage is null. supportNumber is cleared at start and set
            // only on success.
            runCatching {
                apiClient.createSupportTicket(request, current.customerToken).ticket
            }.onSuccess { ticket ->
                _uiState.update { state -> state.copy(supportMessage = "Готово. Обращение ${ticket.publicNumber} появилось в админке.", isSubmittingSupportTicket = false, supportNumber = ticket.publicNumber) }
            }.onFailure { error ->
                _uiState.update { state -> state.copy(supportMessage = error.localizedMessage ?: "Не удалось отправить обращение", isSubmittingSupportTicket = false) }
            }
        }
    }

    fun setThemeMode(mode: String) {
        _uiState.update { current -> current.copy(themeMode = mode) }
        viewModelScope.launch {
            store.saveThemeMode(mode)
        }
    }

    fun setVideoMuted(isMuted: Boolean) {
        _uiState.update { current -> current.copy(isVideoMuted = isMuted) }
        viewModelScope.launch {
            store.saveVideoMuted(isMuted)
        }
    }

    fun acceptLegalConsent() {
        val version = "2026-06-11"
        _uiState.update { current ->
            current.copy(legalConsentVersion = version)
        }
        // The version reaches state at once, but track runs only after the store save returns.
        viewModelScope.launch {
            store.saveAcceptedLegalConsentVersion(version)
            track(
                event = "legal_consent_accepted",
                source = "android_app",
                props = mapOf("version" to version),
            )
        }
    }

    companion object

}

/*
 * Carries optional name, email and city for starting Telegram authentication, with purpose
 * defaulting to "login" when omitted.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class TelegramAuthStartPayload(
    val name: String? = null,
    val email: String? = null,
    val city: String? = null,
    val purpose: String = "login",
)

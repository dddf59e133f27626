/*
 * Holds the serializable reply that opens a sign-in session, with optional token and links.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Omitted nullable fields decode as null; a missing accepted, sessionId or expiresAt fails
 * decoding.
 */
@Serializable
data class TelegramAuthStartResponse(
    val accepted: Boolean,
    val sessionId: String,
    val appToken: String? = null,
    val botUrl: String? = null,
    val startPayload: String? = null,
    val expiresAt: String,
    val nextStep: String? = null,
)

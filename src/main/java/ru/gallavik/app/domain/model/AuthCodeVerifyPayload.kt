/*
 * Serializable session id and code pair; with no defaults, decoding needs both fields.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthCodeVerifyPayload(
    val sessionId: String,
    val code: String
)

/*
 * Serializable email, login and phone strings without password; all three lack defaults, so each
 * key must be present when decoding.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequestPayload(
    val email: String,
    val login: String,
    val phone: String,
)

/*
 * Serializable email, code and password; no field has a default, so decoding needs all three.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthPasswordResetPayload(
    val email: String,
    val code: String,
    val password: String
)

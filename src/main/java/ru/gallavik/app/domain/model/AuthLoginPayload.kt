/*
 * Serializable email and password pair; both are required non-null strings when decoded.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthLoginPayload(
    val email: String,
    val password: String
)

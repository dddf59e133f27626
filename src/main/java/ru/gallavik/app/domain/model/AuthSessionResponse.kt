/*
 * Serializable auth session reply: a token, a user and optional status flags.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails if token or user is missing; absent flags become null.
 */
@Serializable
data class AuthSessionResponse(
    val verified: Boolean? = null,
    val authenticated: Boolean? = null,
    val reset: Boolean? = null,
    val token: String,
    val user: AuthUser,
    val isNewCustomer: Boolean? = null,
    val profileComplete: Boolean? = null,
)

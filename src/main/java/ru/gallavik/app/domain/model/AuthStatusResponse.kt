/*
 * Serializable auth status payload, where a missing verified field decodes as false.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthStatusResponse(
    val status: String,
    val expiresAt: String,
    val verified: Boolean = false,
)

/*
 * Kotlinx-serializable holder of one email string; with no default value, decoding fails when the
 * email key is missing.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthPasswordResetRequestPayload(
    val email: String,
)

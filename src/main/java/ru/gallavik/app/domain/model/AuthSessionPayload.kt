/*
 * Serializable session id plus optional app token, which decodes as null when absent.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthSessionPayload(
    val sessionId: String,
    val appToken: String? = null,
)

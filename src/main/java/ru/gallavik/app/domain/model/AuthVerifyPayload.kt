/*
 * Serializable data that pairs an email address with a verification code in one payload.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthVerifyPayload(val email: String, val code: String)

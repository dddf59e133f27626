/*
 * Kotlinx-serializable record of email, login, phone and password strings; none has a default, so
 * decoding needs every key.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthRegisterPayload(
    val email: String,
    val login: String,
    val phone: String,
    val password: String,
)

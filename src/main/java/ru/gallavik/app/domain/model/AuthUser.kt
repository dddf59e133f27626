/*
 * Serializable user record needing only id, with any absent field decoding to an empty string or
 * false.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: String,
    val email: String = "",
    val login: String = "",
    val phone: String = "",
    val emailVerified: Boolean = false,
    val authProvider: String = "",
)

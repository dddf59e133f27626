/*
 * Serializable reply to an auth code request; each field has a default, so a reply missing keys
 * still decodes.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthCodeResponse(
    val accepted: Boolean = false,
    val email: String = "",
    val emailSent: Boolean = false,
    val provider: String? = null,
    val devCode: String? = null,
    val reason: String? = null,
    val nextStep: String? = null
)

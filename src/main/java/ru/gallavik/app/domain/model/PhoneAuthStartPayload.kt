/*
 * Serializable holder for a phone, an optional name and a purpose.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to defaults: name null, purpose "login".
 */
@Serializable
data class PhoneAuthStartPayload(
    val phone: String,
    val name: String? = null,
    val purpose: String = "login",
)

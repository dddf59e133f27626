/*
 * Models the result of starting phone authentication as one immutable value that
 * kotlinx.serialization can encode and decode.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input, but missing accepted, sessionId, phone or
 * expiresAt makes decoding fail.
 */
@Serializable
data class PhoneAuthStartResponse(
    val accepted: Boolean,
    val sessionId: String,
    val phone: String,
    val smsSent: Boolean = false,
    val deliverySent: Boolean? = null,
    val provider: String? = null,
    val expiresAt: String,
    val devCode: String? = null,
    val reason: String? = null,
    val nextStep: String? = null
)

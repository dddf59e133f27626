/*
 * Carries one support ticket's fields as strings for kotlinx.serialization to encode and decode.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so input missing a key decodes to an empty string, or null for the
 * product fields.
 */
@Serializable
data class SupportTicketDto(
    val id: String = "",
    val publicNumber: String = "",
    val topic: String = "",
    val subject: String = "",
    val message: String = "",
    val status: String = "",
    val priority: String = "",
    val platform: String = "",
    val productId: String? = null,
    val productName: String? = null,
    val createdAt: String = ""
)

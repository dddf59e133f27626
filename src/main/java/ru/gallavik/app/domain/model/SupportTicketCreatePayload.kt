/*
 * Describes a new support ticket request; only message must be supplied, and every other field
 * falls back to the default or null shown.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketCreatePayload(
    val topic: String = "app",
    val subject: String? = null,
    val message: String,
    val priority: String = "normal",
    val platform: String = "android",
    val appVersion: String? = null,
    val productId: String? = null,
    val productName: String? = null,
    val metadata: Map<String, String>? = null,
)

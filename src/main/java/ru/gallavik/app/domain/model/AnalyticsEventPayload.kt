/*
 * Carries one analytics event and its session id, plus optional product, category, source, path,
 * number and string metadata.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Every optional field defaults to null, so decoding accepts input that leaves them out.
 */
@Serializable
data class AnalyticsEventPayload(
    val event: String,
    val sessionId: String,
    val productId: String? = null,
    val category: String? = null,
    val source: String? = null,
    val path: String? = null,
    val value: Int? = null,
    val metadata: Map<String, String>? = null
)

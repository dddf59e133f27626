/*
 * Serializable analytics reply whose defaults let absent keys decode as false, empty text or null.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsEventResponse(
    val accepted: Boolean = false,
    val eventId: String = "",
    val event: String = "",
    val stored: Boolean? = null
)

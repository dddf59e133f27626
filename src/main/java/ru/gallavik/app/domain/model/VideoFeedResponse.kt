/*
 * Serializable video feed whose items decode as empty when the field is missing.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoFeedResponse(
    val items: List<VideoFeedItem> = emptyList()
)

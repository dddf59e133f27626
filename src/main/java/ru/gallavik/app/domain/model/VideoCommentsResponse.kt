/*
 * Serializable comment list whose total, when absent, defaults to the item count.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoCommentsResponse(
    val items: List<VideoComment> = emptyList(),
    val total: Int = items.size
)

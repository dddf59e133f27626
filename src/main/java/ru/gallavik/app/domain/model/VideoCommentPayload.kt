/*
 * Serializable comment body; text is required, while author and avatarId default to null.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoCommentPayload(
    val author: String? = null,
    val avatarId: String? = null,
    val text: String
)

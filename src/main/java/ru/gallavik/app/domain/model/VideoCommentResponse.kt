/*
 * Serializable result pairing an accepted flag with the returned VideoComment.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoCommentResponse(
    val accepted: Boolean,
    val comment: VideoComment
)

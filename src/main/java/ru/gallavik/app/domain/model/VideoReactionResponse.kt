/*
 * Serializable acceptance flag paired with counts typed as VideoFeedItem.ReactionCounts.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoReactionResponse(
    val accepted: Boolean,
    val reactionCounts: VideoFeedItem.ReactionCounts,
)

/*
 * Serializable record of one feed video: its URL, file details and viewer engagement counts.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Only id, title and videoUrl lack defaults, so decoded input must supply them; a missing mimeType
 * becomes video/mp4.
 */
@Serializable
data class VideoFeedItem(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val fileName: String = "",
    val videoUrl: String,
    val mimeType: String = "video/mp4",
    val sizeBytes: Int = 0,
    /** Счётчики реакций. */
    val reactionCounts: ReactionCounts = ReactionCounts(),
    val commentCount: Int = 0,
    val viewCount: Int = 0,
) {
    /**
     * Any absent reaction key decodes as zero.
     */
    @Serializable
    data class ReactionCounts(
        val like: Int = 0,
        val fire: Int = 0,
        val wow: Int = 0,
    )
}

/*
 * Serializable data class pairing an acceptance flag with an Int view count.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoViewResponse(val accepted: Boolean, val viewCount: Int)

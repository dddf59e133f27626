/*
 * Serializable video comment record; only avatarId is optional and defaults to null.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoComment(
    val id: String,
    val author: String,
    val avatarId: String? = null,
    val text: String,
    val createdAt: String
)

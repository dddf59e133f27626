/*
 * Serializable data class holding one reaction, carried as a plain string.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoReactionPayload(val reaction: String)

/*
 * Serializable data class holding one guest identifier, which has no default value.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class GuestMergePayload(
    val guestId: String,
)

/*
 * Serializable wrapper carrying a single list of item mutation payloads as one body.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CartReplacePayload(
    val items: List<CartItemMutationPayload>,
)

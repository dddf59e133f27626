/*
 * Serializable product id and quantity; both fields are required when decoding.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CartItemMutationPayload(val productId: String, val quantity: Int)

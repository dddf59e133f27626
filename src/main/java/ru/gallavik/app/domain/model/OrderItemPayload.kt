/*
 * Pairs a product id with a quantity as a serializable value; neither field has a default, so both
 * must be present when decoding.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderItemPayload(
    val productId: String,
    val quantity: Int,
)

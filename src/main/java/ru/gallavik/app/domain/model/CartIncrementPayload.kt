/*
 * Serializable pair of a product id and an integer delta.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CartIncrementPayload(val productId: String, val delta: Int)

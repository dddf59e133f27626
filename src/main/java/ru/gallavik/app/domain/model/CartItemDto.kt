/*
 * Serializable cart line; `product` defaults to null, so decoded input may omit it.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CartItemDto(
    val productId: String,
    val quantity: Int,
    val product: CartProductDto? = null
)

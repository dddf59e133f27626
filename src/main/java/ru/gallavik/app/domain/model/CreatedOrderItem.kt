/*
 * Serializable record of one ordered product with its quantity, name and price.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatedOrderItem(
    val productId: String,
    val quantity: Int,
    val name: String,
    val price: Int
)

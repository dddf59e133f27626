/*
 * Serializable cart snapshot whose fields all have defaults, so missing keys decode as empty, zero
 * or null.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CartDto(
    val items: List<CartItemDto> = emptyList(),
    val itemCount: Int = 0,
    val total: Int = 0,
    val oldTotal: Int = 0,
    val updatedAt: String? = null,
)

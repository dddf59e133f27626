/*
 * Serializable cart product record; when decoding, a missing sku, oldPrice, imageUrl or stock
 * takes its default.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CartProductDto(
    val id: String,
    val sku: String = "",
    val name: String,
    val price: Int,
    val oldPrice: Int? = null,
    val imageUrl: String? = null,
    val category: String,
    val stock: Int = 0,
)

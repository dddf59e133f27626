/*
 * Holds one serializable favorite entry; JSON without product or createdAt decodes to null and
 * empty.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteItemDto(
    val productId: String,
    val product: CartProductDto? = null,
    val createdAt: String = "",
)

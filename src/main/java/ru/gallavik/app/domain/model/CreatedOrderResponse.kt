/*
 * Serializable reply for a created order; displayNumber shows publicNumber, or id when that is
 * null.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatedOrderResponse(
    val id: String,
    val publicNumber: String? = null,
    val status: String,
    val total: Int,
    val items: List<CreatedOrderItem> = emptyList(),
) {
    val displayNumber: String
        get() = publicNumber ?: id
}

/*
 * Serializable list of order records; total defaults to the item count when omitted.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomerOrdersResponse(
    val items: List<OrderRecord> = emptyList(),
    val total: Int = items.size,
)

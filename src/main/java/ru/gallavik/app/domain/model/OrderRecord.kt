/*
 * Holds one order as a serializable value whose defaulted fields may be absent when decoding.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderRecord(
    val id: String,
    val publicNumber: String? = null,
    val status: String,
    val delivery: OrderDeliveryRecord? = null,
    val customer: OrderCustomerRecord? = null,
    val comment: String? = null,
    val total: Int,
    val items: List<OrderLineRecord> = emptyList(),
    val createdAt: String? = null,
    val updatedAt: String? = null,
) {
    /**
     * Falls back to id only when publicNumber is null; an empty publicNumber is still returned.
     */
    val displayNumber: String get() = publicNumber ?: id
}

/*
 * Immutable serializable record of one order line: product, optional display details, quantity and
 * price.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with null defaults may be missing; the rest are required.
 */
@Serializable
data class OrderLineRecord(
    val id: String,
    val productId: String,
    val name: String? = null,
    val sku: String? = null,
    val imageUrl: String? = null,
    val quantity: Int,
    val price: Int,
)

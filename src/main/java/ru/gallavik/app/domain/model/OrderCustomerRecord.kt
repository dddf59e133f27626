/*
 * Serializable customer details for an order, every field optional and null by default.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderCustomerRecord(
    val id: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val comment: String? = null,
)

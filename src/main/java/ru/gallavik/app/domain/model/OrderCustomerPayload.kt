/*
 * Serializable customer details: name and phone must be given, while id, email and comment default
 * to null.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderCustomerPayload(
    val id: String? = null,
    val name: String,
    val phone: String,
    val email: String? = null,
    val comment: String? = null,
)

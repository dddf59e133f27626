/*
 * Serializable order delivery data: required type, optional address and courier interval.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderDeliveryPayload(
    val type: String,
    val address: String? = null,
    val courierInterval: String? = null,
)

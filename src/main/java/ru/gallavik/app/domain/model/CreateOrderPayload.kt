/*
 * Serializable order request that bundles the customer, delivery and item payloads into one
 * object.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderPayload(
    val customer: OrderCustomerPayload,
    val delivery: OrderDeliveryPayload,
    val items: List<OrderItemPayload>
)

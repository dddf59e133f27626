/*
 * Holds delivery details as a serializable value; every field defaults to null, so each may be
 * absent from the input.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderDeliveryRecord(
    val type: String? = null,
    val address: String? = null,
    val timeSlot: String? = null,
)

/*
 * Describes one saved delivery address as a kotlinx-serializable value with optional map
 * coordinates.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding; coordinates then stay null and text fields
 * empty.
 */
@Serializable
data class DeliveryAddress(
    val id: String,
    val title: String,
    val addressLine: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val entrance: String = "",
    val floor: String = "",
    val comment: String = "",
    val isDefault: Boolean = false
)

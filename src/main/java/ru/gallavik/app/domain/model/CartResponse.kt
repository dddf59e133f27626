/*
 * Wraps one CartDto so that serialized data nests it under a cart field.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CartResponse(val cart: CartDto)

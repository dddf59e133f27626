/*
 * Serializable list of products with a total count and an optional cache string.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

/**
 * Missing fields fall back to defaults, and total follows items, so three items and no total give
 * 3.
 */
@Serializable
data class CatalogResponse(val items: List<Product> = emptyList(), val total: Int = items.size, val cache: String? = null)

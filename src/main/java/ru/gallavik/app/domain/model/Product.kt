/*
 * Serializable catalog product record with a derived stock check, a display label taken from the
 * SKU when present, and a delivery estimate based on that stock check.
 */
package ru.gallavik.app.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val id: String,
    val sku: String? = null,
    val name: String,
    val category: String,
    val price: Int,
    val oldPrice: Int? = null,
    val stock: Int = 0,
    val rating: Double = 4.9,
    val reviews: Int = 0,
    val badge: String? = null,
    val description: String = "",
    val compatibility: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val imageUrl: String? = null
) {
    /**
     * Zero or negative stock counts as unavailable, so the default stock of 0 marks a product
     * unavailable.
     */
    val isAvailable: Boolean get() = stock > 0
    
    /**
     * Any non-null SKU, even an empty one, goes into the article label; only a null SKU falls back
     * to the fixed catalog text.
     */
    val sourceLabel: String
        get() = sku?.let { "Артикул $it" } ?: "Позиция из каталога Пример Шоп"
}

val Product.deliveryEstimate: String get() = if (isAvailable) "Сегодня" else "Под заказ"

package ru.gallavik.app.ui.root

import ru.gallavik.app.domain.model.CatalogCategory
import ru.gallavik.app.domain.model.Product

/**
 * Each product id maps to a set of category ids, but only one title string.
 */
internal data class PreparedCatalog(
    val categories: List<CatalogCategory>,
    val categoryIdsByProductId: Map<String, Set<String>>,
    val categoryTitlesByProductId: Map<String, String>,
    val heroProducts: List<Product>,
    val hitProducts: List<Product>,
    val newProducts: List<Product>,
    val dealProducts: List<Product>,
    val giftProducts: List<Product>,
    val iphoneProducts: List<Product>,
    val lowStockProducts: List<Product>
)

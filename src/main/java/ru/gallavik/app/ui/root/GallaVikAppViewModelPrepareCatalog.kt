package ru.gallavik.app.ui.root

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallavik.app.domain.model.CatalogCategory
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.domain.model.SortOption

/**
 * Runs on Dispatchers.Default. Every list here is derived from products ranked by
 * SortOption.Popular.
 */
internal suspend fun GallaVikAppViewModel.prepareCatalog(products: List<Product>): PreparedCatalog = withContext(Dispatchers.Default) {
    val categoryIdsByProductId = products.associate { product -> product.id to product.lightweightCategoryIds() }
    val categoryTitlesByProductId = products.associate { product -> product.id to categoryTitleForIds(categoryIdsByProductId[product.id].orEmpty()) }
    val categories = buildList {
        add(CatalogCategory(id = "all", title = "Все", count = products.size))
        // The first definition is skipped because "all" is added above. Categories with zero
        // products are left out.
        GallaVikAppViewModel.CATEGORY_DEFINITIONS.drop(1).forEach { (categoryId, title) ->
            val count = products.count { product -> categoryIdsByProductId[product.id].orEmpty().contains(categoryId) }
            if (count > 0) add(CatalogCategory(id = categoryId, title = title, count = count))
        }
    }
    val popular = products.sortedProducts(SortOption.Popular)
    val hits = popular.take(8)
    // If nothing matches, the top 10 popular products are used instead.
    val newArrivals = popular.filter { it.badge?.contains("хит", ignoreCase = true) == true || it.rating >= 4.8 }.take(10).ifEmpty { popular.take(10) }
    // The fallback is the least popular tail, reversed. With 25 products, positions 25 down to 16.
    val fresh = popular.filter { it.badge?.lowercase().orEmpty().let { value -> value.contains("новинка") || value.contains("new") } }.ifEmpty { popular.takeLast(popular.size.coerceAtMost(10)).reversed() }.take(10)
    // A null oldPrice counts as 0, so only a real markdown or a price of 1000 or less qualifies.
    val sale = popular.filter { (it.oldPrice ?: 0) > it.price || it.price <= 1000 }.take(10)
    // Zero prices are excluded. The sort is stable, so items with equal prices keep their
    // popularity order.
    val gifts = popular.filter { it.price in 1..2000 }.sortedBy { it.price }.take(10)
    val iphone = popular.filter { listOf(it.name, it.description).plus(it.tags).plus(it.compatibility).joinToString(" ").lowercase().contains("iphone") }.take(10)
    val lowStock = popular.filter { it.stock in 1..10 }.take(10)
    PreparedCatalog(categories, categoryIdsByProductId, categoryTitlesByProductId, hits, newArrivals, fresh, sale, gifts, iphone, lowStock)
}

/*
 * Holds one immutable snapshot of the app's UI state: catalog lists and filters, cart and
 * favorites, checkout, sign-in, support and video feed fields, each with a starting default. The
 * class body derives cart totals, paging flags, favorite and recent product lists and the default
 * address from those fields. Because the derived values are body properties, each instance
 * computes them once when built, so every copy() recomputes them, and they take no part in equals
 * or the copy parameters.
 */
package ru.gallavik.app.ui.root

import ru.gallavik.app.domain.model.AuthUser
import ru.gallavik.app.domain.model.CatalogCategory
import ru.gallavik.app.domain.model.CreatedOrderResponse
import ru.gallavik.app.domain.model.DeliveryAddress
import ru.gallavik.app.domain.model.LegalConsent
import ru.gallavik.app.domain.model.OrderRecord
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.domain.model.SortOption
import ru.gallavik.app.domain.model.VideoComment
import ru.gallavik.app.domain.model.VideoFeedItem

/**
 * Only apiBaseUrl has no default and must be passed; categories start with a single "all" entry
 * that matches the default selectedCategory.
 */
data class GallaVikUiState(
    val apiBaseUrl: String,
    val sessionId: String = "",
    val products: List<Product> = emptyList(),
    val productsById: Map<String, Product> = emptyMap(),
    val visibleProducts: List<Product> = emptyList(),
    val categories: List<CatalogCategory> = listOf(CatalogCategory("all", "Все", 0)),
    val categoryIdsByProductId: Map<String, Set<String>> = emptyMap(),
    val categoryTitlesByProductId: Map<String, String> = emptyMap(),
    val heroProducts: List<Product> = emptyList(),
    val hitProducts: List<Product> = emptyList(),
    val newProducts: List<Product> = emptyList(),
    val dealProducts: List<Product> = emptyList(),
    val giftProducts: List<Product> = emptyList(),
    val iphoneProducts: List<Product> = emptyList(),
    val lowStockProducts: List<Product> = emptyList(),
    val selectedCategory: String = "all",
    val query: String = "",
    val sortOption: SortOption = SortOption.Popular,
    val cart: Map<String, Int> = emptyMap(),
    val favorites: Set<String> = emptySet(),
    val recentlyViewed: List<String> = emptyList(),
    val deliveryAddresses: List<DeliveryAddress> = emptyList(),
    val selectedPhoneModel: String = "",
    val detectedPhoneModel: String = "",
    val themeMode: String = "system",
    val isVideoMuted: Boolean = true,
    val acceptedLegalConsentVersion: String? = null,
    val renderedProductLimit: Int = GallaVikAppViewModel.INITIAL_RENDER_LIMIT,
    val statusText: String = "Каталог готов",
    val errorText: String? = null,
    val isLoadingCatalog: Boolean = false,
    val isSubmittingOrder: Boolean = false,
    val checkoutStatusText: String = "Заполните данные для оформления",
    val createdOrder: CreatedOrderResponse? = null,
    val user: AuthUser? = null,
    val customerToken: String? = null,
    val orders: List<OrderRecord> = emptyList(),
    val isLoadingOrders: Boolean = false,
    val authStatusText: String = "Войдите, чтобы видеть заказы и персональные подборки",
    val needsProfileName: Boolean = false,
    val profileNameDraft: String = "",
    val isSendingCode: Boolean = false,
    val isVerifyingCode: Boolean = false,
    val telegramSessionId: String? = null,
    val telegramAppToken: String? = null,
    val telegramBotUrl: String? = null,
    val phoneAuthSessionId: String? = null,
    val phoneAuthSessionPhone: String? = null,
    val pendingAuthEmail: String = "",
    val supportStatusText: String = "Опишите вопрос — обращение попадёт в админку.",
    val isSubmittingSupportTicket: Boolean = false,
    val lastSupportTicketNumber: String? = null,
    val videos: List<VideoFeedItem> = emptyList(),
    val isLoadingVideos: Boolean = false,
    val videoStatusText: String = "Видео загружаются",
    val viewedVideoIds: Set<String> = emptySet(),
    val selectedVideoIdForComments: String? = null,
    val commentsByVideoId: Map<String, List<VideoComment>> = emptyMap(),
) {
    // Sums quantities rather than distinct items, so entries of 2 and 3 give 5; it also counts ids
    // absent from productsById, unlike cartRows.
    val cartCount: Int = cart.values.sum()
    // Cart keys with no loaded product are dropped, so the rows and both totals cover only
    // products present in productsById.
    val cartRows: List<Pair<Product, Int>> = cart
        .mapNotNull { (key, count) -> productsById[key]?.let { it to count } }
        .sortedBy { it.first.name }
    // Each row adds price times count, e.g. 500 × 3 = 1500.
    val cartTotal: Int = cartRows.sumOf { (product, count) -> product.price * count }
    // Per-unit saving is oldPrice minus price, zero when oldPrice is null and floored at zero;
    // e.g. oldPrice 700, price 500, count 2 adds 400.
    val discountTotal: Int = cartRows.sumOf { (product, count) -> ((product.oldPrice?.minus(product.price) ?: 0).coerceAtLeast(0)) * count }
    val renderedProducts: List<Product> = visibleProducts.take(renderedProductLimit)
    // With limit 20 and 25 visible products this is true; once the limit reaches the size, take
    // returns the whole list and this turns false.
    val canShowMore: Boolean = renderedProductLimit < visibleProducts.size
    // Favorites is a set with no useful order, so the result is sorted by name; unknown ids are
    // skipped.
    val favoriteProducts: List<Product> = favorites.mapNotNull { productsById[it] }.sortedBy { it.name }
    // Keeps the stored order of recentlyViewed, dropping ids that are not loaded.
    val recentlyViewedProducts: List<Product> = recentlyViewed.mapNotNull { productsById[it] }
    // Falls back to the first address when none is flagged, and is null only for an empty list.
    val defaultDeliveryAddress: DeliveryAddress? = deliveryAddresses.firstOrNull { it.isDefault } ?: deliveryAddresses.firstOrNull()
    // Requires an exact match, so a null or older version yields false.
    val hasAcceptedRequiredLegalConsent: Boolean =
        acceptedLegalConsentVersion == LegalConsent.REQUIRED_VERSION
}

/*
 * Holds the root screen's state in one StateFlow. The state starts with the API base URL and the
 * device model, and is then filled from persisted store values once at startup. The init coroutine
 * restores the session, user, cart and settings and publishes them in a single update. Only after
 * that does it start the catalog, video and server-state loads, plus orders for a signed-in user
 * with a token. Public methods either launch work in viewModelScope or rewrite the state through
 * update, so callers only observe uiState.
 */
package ru.gallavik.app.ui.root

import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.data.catalog.getFallbackProducts
import ru.gallavik.app.data.store.GallaVikStore
import ru.gallavik.app.domain.model.AnalyticsEventPayload
import ru.gallavik.app.domain.model.AuthSessionResponse
import ru.gallavik.app.domain.model.CartDto
import ru.gallavik.app.domain.model.CatalogCategory
import ru.gallavik.app.domain.model.CreateOrderPayload
import ru.gallavik.app.domain.model.DeliveryAddress
import ru.gallavik.app.domain.model.FavoritesDto
import ru.gallavik.app.domain.model.LegalConsent
import ru.gallavik.app.domain.model.OrderCustomerPayload
import ru.gallavik.app.domain.model.OrderDeliveryPayload
import ru.gallavik.app.domain.model.OrderItemPayload
import ru.gallavik.app.domain.model.PhoneAuthStartResponse
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.domain.model.SortOption
import ru.gallavik.app.domain.model.SupportTicketCreatePayload
import ru.gallavik.app.domain.model.VideoCommentPayload
import ru.gallavik.app.domain.model.VideoFeedItem

/**
 * Owns the app state for the screens that observe it; each public action validates its input,
 * updates the flow and launches its network call in viewModelScope, which is cancelled with the
 * view model.
 */
class GallaVikAppViewModel(
    private val apiClient: GallaVikApiClient,
    private val store: GallaVikStore,
) : ViewModel() {
    /**
     * Each updateQuery cancels the previous job, so a burst of keystrokes leads to a single filter
     * pass once typing pauses for 180 ms.
     */
    private var searchJob: Job? = null
    /**
     * Every change goes through `update`, which retries its lambda against the newest value, so
     * concurrent launches don't overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(GallaVikUiState(apiClient.baseUrl, detectedPhoneModel = detectDeviceModel()))
    val uiState: StateFlow<GallaVikUiState> = _uiState.asStateFlow()
    /**
     * Empty until the init coroutine assigns it, just before the state copy that publishes it.
     * While this stays blank, `track` returns at once and no analytics event is sent.
     */
    private var sessionId: String = ""

    init {
        // Restore the persisted session and user state, then start the initial loads.
        viewModelScope.launch {
            sessionId = store.ensureSessionId()
            // Each first() takes a single snapshot, so later store changes are not picked up by
            // this block.
            val user = store.user.first()
            val token = store.customerToken.first()
            val cart = store.cart.first()
            val favorites = store.favorites.first()
            val recentlyViewed = store.recentlyViewed.first()
            val addresses = store.deliveryAddresses.first()
            val savedPhoneModel = store.selectedPhoneModel.first()
            val theme = store.themeMode.first()
            val videoMuted = store.videoMuted.first()
            val acceptedLegalConsentVersion = store.acceptedLegalConsentVersion.first()
            _uiState.update {
                it.copy(
                    sessionId = sessionId,
                    user = user,
                    customerToken = token,
                    cart = cart,
                    favorites = favorites,
                    recentlyViewed = recentlyViewed,
                    deliveryAddresses = addresses,
                    selectedPhoneModel = savedPhoneModel,
                    themeMode = theme,
                    isVideoMuted = videoMuted,
                    acceptedLegalConsentVersion = acceptedLegalConsentVersion,
                    authStatusText = if (user != null) "Вы вошли как ${user.email.ifBlank { user.login }}" else "Войдите, чтобы видеть заказы и персональные подборки",
                )
            }
            loadCatalog()
            loadVideos()
            refreshServerState()
            // Orders need both a user and a non-blank token, so a stored user with an empty token
            // skips this call.
            if (user != null && !token.isNullOrBlank()) {
                loadOrders(user.id, token)
            }
        }
    }

    suspend fun registerLaunchForTeaser(): Boolean = store.registerLaunchForTeaser()

    /**
     * Each call launches a separate coroutine, and nothing here cancels an earlier one.
     */
    fun loadCatalog(forceRefresh: Boolean = false, showsLoading: Boolean = true) {
        viewModelScope.launch {
            loadCatalogTask(showsLoading, forceRefresh)
        }
    }

    fun selectCategory(categoryId: String) {
        track("catalog_filter", metadata = mapOf("categoryName" to categoryId))
        // The visible list is rebuilt from the current query, sort and category mapping, and
        // paging is reset, for example back to 24 items after the user had expanded it to 48.
        _uiState.update {
            it.copy(
                selectedCategory = categoryId,
                visibleProducts = visibleProducts(it.products, categoryId, it.query, it.sortOption, it.categoryIdsByProductId),
                renderedProductLimit = INITIAL_RENDER_LIMIT,
            )
        }
    }

    /**
     * Runs in loadCatalog's coroutine. showsLoading only raises the loading flag; both outcomes clear
     * isLoadingCatalog, so a forced spinner always ends.
     */
    private suspend fun loadCatalogTask(showsLoading: Boolean, forceRefresh: Boolean) {
        if (showsLoading) {
            _uiState.update { it.copy(isLoadingCatalog = true) }
        }
        // An empty response counts as success but shows the fallback products, so the screen is
        // never left with no catalog.
        runCatching { apiClient.fetchCatalog(forceRefresh = forceRefresh) }.onSuccess { catalogResponse ->
            val products = catalogResponse.items.ifEmpty { getFallbackProducts() }
            // The heavy grouping runs before update, so the update lambda only copies ready
            // values.
            val prepared = prepareCatalog(products)
            // Filters are read from the state inside update, so the visible list uses the current
            // category, query and sort.
            _uiState.update { state ->
                state.copy(
                    products = products,
                    productsById = products.associateBy(Product::id),
                    visibleProducts = visibleProducts(products, state.selectedCategory, state.query, state.sortOption, prepared.categoryIdsByProductId),
                    categories = prepared.categories,
                    categoryIdsByProductId = prepared.categoryIdsByProductId,
                    categoryTitlesByProductId = prepared.categoryTitlesByProductId,
                    heroProducts = prepared.heroProducts,
                    hitProducts = prepared.hitProducts,
                    newProducts = prepared.newProducts,
                    dealProducts = prepared.dealProducts,
                    giftProducts = prepared.giftProducts,
                    iphoneProducts = prepared.iphoneProducts,
                    lowStockProducts = prepared.lowStockProducts,
                    errorText = null,
                    isLoadingCatalog = false,
                    statusText = "Каталог синхронизирован"
                )
            }
        }.onFailure { error ->
            Log.w("GallaVikVM", "loadCatalog failed: ${error.javaClass.simpleName}: ${error.message}", error)
            // Keep the products already shown, or the demo catalog when nothing was loaded yet
            val fallbackOrCache = _uiState.value.products.ifEmpty { getFallbackProducts() }
            // The same preparation as on success, so a failure still leaves every derived list in
            // step with products.
            val prepared = prepareCatalog(fallbackOrCache)
            _uiState.update { state ->
                state.copy(
                    products = fallbackOrCache,
                    productsById = fallbackOrCache.associateBy(Product::id),
                    visibleProducts = visibleProducts(fallbackOrCache, state.selectedCategory, state.query, state.sortOption, prepared.categoryIdsByProductId),
                    categories = prepared.categories,
                    categoryIdsByProductId = prepared.categoryIdsByProductId,
                    categoryTitlesByProductId = prepared.categoryTitlesByProductId,
                    heroProducts = prepared.heroProducts,
                    hitProducts = prepared.hitProducts,
                    newProducts = prepared.newProducts,
                    dealProducts = prepared.dealProducts,
                    giftProducts = prepared.giftProducts,
                    iphoneProducts = prepared.iphoneProducts,
                    lowStockProducts = prepared.lowStockProducts,
                    isLoadingCatalog = false,
                    statusText = if (fallbackOrCache === getFallbackProducts()) "Каталог временно недоступен, показан демо-режим" else "Каталог загружен из памяти",
                    errorText = error.localizedMessage
                )
            }
        }
    }

    /**
     * Runs on Dispatchers.Default. Every list here is derived from products ranked by
     * SortOption.Popular.
     */
    private suspend fun prepareCatalog(products: List<Product>): PreparedCatalog = withContext(Dispatchers.Default) {
        val categoryIdsByProductId = products.associate { product -> product.id to lightweightCategoryIds(product) }
        val categoryTitlesByProductId = products.associate { product -> product.id to categoryTitleForIds(categoryIdsByProductId[product.id].orEmpty()) }
        val categories = buildList {
            add(CatalogCategory(id = "all", title = "Все", count = products.size))
            // The first definition is skipped because "all" is added above. Categories with zero
            // products are left out.
            CATEGORY_CHIP_DEFINITIONS.drop(1).forEach { (categoryId, title) ->
                val count = products.count { product -> categoryIdsByProductId[product.id].orEmpty().contains(categoryId) }
                if (count > 0) add(CatalogCategory(id = categoryId, title = title, count = count))
            }
        }
        val popular = sortedProducts(products, SortOption.Popular)
        val hero = popular.take(8)
        // If nothing matches, the top 10 popular products are used instead.
        val hits = popular.filter { it.badge?.contains("хит", ignoreCase = true) == true || it.rating >= 4.8 }.take(10).ifEmpty { popular.take(10) }
        // The fallback is the least popular tail, reversed. With 25 products, positions 25 down to 16.
        val fresh = popular.filter { it.badge?.lowercase().orEmpty().let { value -> value.contains("новинка") || value.contains("new") } }.ifEmpty { popular.takeLast(popular.size.coerceAtMost(10)).reversed() }.take(10)
        // A null oldPrice counts as 0, so only a real markdown or a price of 1000 or less qualifies.
        val sale = popular.filter { (it.oldPrice ?: 0) > it.price || it.price <= 1000 }.take(10)
        // Zero prices are excluded. The sort is stable, so items with equal prices keep their
        // popularity order.
        val gifts = popular.filter { it.price in 1..2000 }.sortedBy { it.price }.take(10)
        val iphone = popular.filter { listOf(it.name, it.description).plus(it.tags).plus(it.compatibility).joinToString(" ").lowercase().contains("iphone") }.take(10)
        val lowStock = popular.filter { it.stock in 1..10 }.take(10)
        PreparedCatalog(categories, categoryIdsByProductId, categoryTitlesByProductId, hero, hits, fresh, sale, gifts, iphone, lowStock)
    }

    /*
     * Holds the catalogue and cart screen state in one MutableStateFlow and changes it in response to
     * user actions. Search text is debounced and filtered off the main thread, a sort choice refilters
     * at once, and paging raises a render limit in steps of 24. Cart changes are applied to the state
     * first, saved to the store, then sent to the API. A successful reply is passed to applyCart,
     * while a failure restores the earlier cart and sets an error message.
     */

    fun updateQuery(query: String) {
        _uiState.update { it.copy(query = query) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Debounce typing before filtering the catalogue.
            delay(180)
            // The state is read after the delay, so products, category and sort are current, but
            // the query used is the one from this call.
            val snapshot = _uiState.value
            val filtered = withContext(Dispatchers.Default) {
                visibleProducts(snapshot.products, snapshot.selectedCategory, query, snapshot.sortOption, snapshot.categoryIdsByProductId)
            }
            // Setting the limit back to 24 returns paging to the first page of the new results.
            _uiState.update { it.copy(visibleProducts = filtered, renderedProductLimit = INITIAL_RENDER_LIMIT) }
            // Queries shorter than two characters are not tracked, and longer ones are cut to 40
            // characters.
            if (query.length >= 2) track("catalog_search", metadata = mapOf("query" to query.take(40)))
        }
    }

    fun selectSort(sortOption: SortOption) {
        track("catalog_sort", metadata = mapOf("sortOption" to sortOption.name))
        // Unlike search, sorting filters synchronously inside update, on the calling thread.
        _uiState.update { state ->
            state.copy(
                sortOption = sortOption,
                visibleProducts = visibleProducts(state.products, state.selectedCategory, state.query, sortOption, state.categoryIdsByProductId),
                renderedProductLimit = INITIAL_RENDER_LIMIT,
            )
        }
    }

    fun showMoreProducts() {
        _uiState.update { it.copy(renderedProductLimit = it.renderedProductLimit + RENDER_LIMIT_STEP) }
    }

    fun openStory(categoryId: String) {
        track("story_open", metadata = mapOf("categoryId" to categoryId))
        selectCategory(categoryId)
    }

    fun addToCart(product: Product) {
        track("add_to_cart", product = product, source = "card")
        val previous = _uiState.value.cart
        val token = _uiState.value.customerToken
        // The API receives an absolute quantity taken from the snapshot: a product held twice is
        // sent as 3.
        val nextQuantity = (previous[product.id] ?: 0) + 1
        _uiState.update { state -> state.copy(cart = state.cart + (product.id to nextQuantity)) }
        viewModelScope.launch {
            store.saveCart(_uiState.value.cart)
            runCatching {
                apiClient.setCartItem(product.id, nextQuantity, guestIdFor(token), token)
            }.onSuccess(::applyCart)
                .onFailure { error ->
                    _uiState.update { it.copy(cart = previous, errorText = "Не удалось обновить корзину: ${error.localizedMessage}") }
                    store.saveCart(previous)
                }
        }
    }

    fun removeFromCart(product: Product) {
        track("cart_remove", product = product)
        val previous = _uiState.value.cart
        val token = _uiState.value.customerToken
        // The quantity never goes below zero. Going from 1 to 0 removes the key from the map
        // instead of storing a zero.
        val nextQuantity = ((previous[product.id] ?: 0) - 1).coerceAtLeast(0)
        _uiState.update { state ->
            state.copy(
                cart = if (nextQuantity == 0) state.cart - product.id else state.cart + (product.id to nextQuantity),
            )
        }
        viewModelScope.launch {
            store.saveCart(_uiState.value.cart)
            runCatching {
                apiClient.setCartItem(product.id, nextQuantity, guestIdFor(token), token)
            }.onSuccess(::applyCart)
                .onFailure { error ->
                    _uiState.update { it.copy(cart = previous, errorText = "Не удалось обновить корзину: ${error.localizedMessage}") }
                    store.saveCart(previous)
                }
        }
    }

    /*
     * Keeps the screen's state in one MutableStateFlow and runs cart clearing and order checkout
     * against the remote API, copying the cart to local storage as it goes. Clearing is optimistic:
     * state and storage are emptied first, then the server's reply is passed to applyCart, or the
     * earlier cart is put back on failure. Checkout checks the trimmed input at once, then builds and
     * sends the order inside viewModelScope from a state snapshot taken at call time.
     */

    fun clearCart() {
        track("cart_clear")
        // The cart and token are captured before the state is emptied so that the failure branch
        // can restore exactly this cart.
        val previous = _uiState.value.cart
        val token = _uiState.value.customerToken
        _uiState.update { current -> current.copy(cart = emptyMap()) }
        viewModelScope.launch {
            store.saveCart(emptyMap())
            // runCatching turns any exception from the request into the onFailure branch, which
            // rolls back both the in-memory state and storage.
            runCatching { apiClient.clearCart(guestIdFor(token), token) }
                .onSuccess(::applyCart)
                .onFailure { error ->
                    // Restore the previous cart when the server could not clear it
                    _uiState.update { current -> current.copy(cart = previous, errorText = "Не удалось очистить корзину: ${error.localizedMessage}") }
                    store.saveCart(previous)
                }
        }
    }

    fun submitOrder(
        name: String,
        phone: String,
        email: String,
        deliveryType: String,
        address: String,
        comment: String,
    ) {
        // This one snapshot feeds the checks, the payload, the token and the user id, so later
        // state changes do not affect an order already being sent.
        val current = _uiState.value
        val cleanName = name.trim()
        val cleanPhone = phone.trim()
        val cleanEmail = email.trim().lowercase().ifBlank { null }
        val cleanAddress = address.trim()
        val cleanComment = comment.trim().ifBlank { null }

        if (current.cartRows.isEmpty()) {
            _uiState.update { it.copy(checkoutStatusText = "Корзина пустая") }
            return
        }
        // Lengths are checked after trimming, so " 12345 " counts as 5 characters and is rejected.
        if (cleanName.length < 2 || cleanPhone.length < 7) {
            _uiState.update { it.copy(checkoutStatusText = "Укажите имя и телефон") }
            return
        }
        // Every delivery type other than "pickup" requires an address.
        if (deliveryType != "pickup" && cleanAddress.isBlank()) {
            _uiState.update { it.copy(checkoutStatusText = "Укажите адрес доставки") }
            return
        }

        track("checkout_submit", value = current.cartTotal, metadata = mapOf("deliveryType" to deliveryType))
        viewModelScope.launch {
            // checkoutStatusText also carries progress and success messages, and the previous
            // createdOrder is cleared before the request.
            _uiState.update { it.copy(isSubmittingOrder = true, checkoutStatusText = "Создаём заказ", createdOrder = null) }
            val payload = CreateOrderPayload(
                customer = OrderCustomerPayload(
                    id = current.user?.id,
                    name = cleanName,
                    phone = cleanPhone,
                    email = cleanEmail,
                    comment = cleanComment,
                ),
                delivery = OrderDeliveryPayload(
                    type = deliveryType,
                    address = cleanAddress.ifBlank { null },
                    courierInterval = if (deliveryType == "pickup") "Сегодня" else null,
                ),
                items = current.cartRows.map { (product, quantity) ->
                    OrderItemPayload(productId = product.id, quantity = quantity)
                },
            )
            runCatching {
                apiClient.createOrder(payload = payload, token = current.customerToken, guestId = guestIdFor(current.customerToken))
            }.onSuccess { order ->
                track("order_created", value = order.total, metadata = mapOf("orderId" to order.displayNumber))
                _uiState.update { state ->
                    state.copy(
                        isSubmittingOrder = false,
                        checkoutStatusText = "Заказ ${order.displayNumber} создан",
                        createdOrder = order,
                        cart = emptyMap(),
                    )
                }
                // Storage is emptied only after the server confirms the order; on failure the cart
                // stays intact.
                store.saveCart(emptyMap())
                // Orders are reloaded only for a signed-in user; guests skip this step.
                current.user?.id?.let { customerId -> loadOrders(customerId, current.customerToken) }
            }.onFailure { error ->
                _uiState.update { it.copy(isSubmittingOrder = false, checkoutStatusText = error.localizedMessage ?: "Не удалось создать заказ") }
            }
        }
    }

    fun resetCheckout() {
        // This clears the finished order so the form can be used again.
        _uiState.update { it.copy(createdOrder = null, checkoutStatusText = "Заполните данные для оформления") }
    }

    /*
     * Runs a two-step Telegram sign-in and reports its progress through _uiState. startTelegramAuth
     * asks the API for a session ID, app token and bot link, and stores them in the state.
     * refreshTelegramAuthStatus later reads those values back, polls the status and completes the
     * session once the contact is verified, so the start call must come first. Both methods return at
     * once when ensureLegalConsentForAuth is false. Loading flags and authStatusText describe each step,
     * and errors become messages instead of propagating.
     */

    fun startTelegramAuth(name: String?, email: String?, city: String?) {
        if (!ensureLegalConsentForAuth()) return
        val cleanName = name.orEmpty().trim()
        val cleanEmail = email.orEmpty().trim().lowercase().takeIf { it.isNotBlank() }
        val cleanCity = city.orEmpty().trim().takeIf { it.isNotBlank() }
        track("auth_start", null, "telegram")
        viewModelScope.launch {
            _uiState.update {
                it.copy(isSendingCode = true, authStatusText = "Готовим вход через Telegram")
            }
            // runCatching catches any exception from the API call, so a network error only clears
            // isSendingCode and sets a message.
            runCatching {
                apiClient.startTelegramAuth(
                    name = cleanName.ifBlank { null },
                    email = cleanEmail,
                    city = cleanCity
                )
            }.onSuccess { response ->
                _uiState.update {
                    it.copy(
                        isSendingCode = false,
                        telegramSessionId = response.sessionId,
                        telegramAppToken = response.appToken,
                        telegramBotUrl = response.botUrl,
                        authStatusText = if (response.botUrl == null) {
                            "Telegram-вход временно недоступен"
                        } else {
                            "Откройте Telegram, нажмите Start и поделитесь контактом"
                        }
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isSendingCode = false,
                        authStatusText = error.localizedMessage ?: "Не удалось начать Telegram-вход"
                    )
                }
            }
        }
    }

    fun refreshTelegramAuthStatus() {
        if (!ensureLegalConsentForAuth()) return
        // This reads the session ID that startTelegramAuth stored in the state, so a missing or
        // blank value stops here before any network call.
        val sessionId = _uiState.value.telegramSessionId
        if (sessionId.isNullOrBlank()) {
            _uiState.update { it.copy(authStatusText = "Сначала начните вход через Telegram") }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(isVerifyingCode = true, authStatusText = "Проверяем Telegram")
            }
            runCatching {
                // The token is read from the state inside the coroutine and may be null if the
                // start response had none.
                val appToken = _uiState.value.telegramAppToken
                val status = apiClient.fetchTelegramAuthStatus(sessionId, appToken)
                // The session is only completed once the contact has been verified
                val session = if (status.verified || status.status == "contact_verified") {
                    apiClient.completeTelegramAuth(sessionId, appToken)
                } else {
                    null
                }
                session to status.status
            }.onSuccess { (session, status) ->
                if (session != null) {
                    saveSession(session, source = "telegram")
                } else {
                    _uiState.update {
                        it.copy(
                            isVerifyingCode = false,
                            authStatusText = when (status) {
                                "pending" -> "Откройте Telegram и нажмите Start"
                                "contact_required" -> "В Telegram нажмите «Поделиться контактом»"
                                else -> "Статус Telegram: $status"
                            }
                        )
                    }
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isVerifyingCode = false,
                        authStatusText = error.localizedMessage ?: "Не удалось проверить Telegram"
                    )
                }
            }
        }
    }

    /*
     * Runs a phone-number SMS sign-in flow: it requests a code, can resend it, and checks the entered
     * code. Each call first checks consent and input, then launches a coroutine that marks the state
     * busy, calls the API client and turns the result into one status text. Resend and verify read the
     * session id that a successful start stored in the UI state, so they cannot reach the network
     * before startPhoneAuth succeeds.
     */

    fun startPhoneAuth(phone: String, name: String = "") {
        if (!ensureLegalConsentForAuth()) return
        val cleanPhone = phone.trim()
        // Only length is checked: a trimmed phone of six characters or fewer gets a hint, and no
        // request or tracking event is sent.
        if (cleanPhone.length < 7) {
            _uiState.update { it.copy(authStatusText = "Введите телефон для SMS") }
            return
        }
        track("auth_start", source = "sms")
        viewModelScope.launch {
            _uiState.update {
                it.copy(isSendingCode = true, authStatusText = "Отправляем SMS-код")
            }

            // Any thrown error lands in onFailure, which shows the exception's localized message
            // or, if it has none, a fixed fallback text.
            runCatching {
                apiClient.startPhoneAuth(phone = cleanPhone, name = name.trim().ifBlank { null })
            }.onSuccess { response ->
                _uiState.update {
                    // Storing the returned session id is what enables resend and verify, and the
                    // phone sent back by the server replaces the typed one.
                    it.copy(
                        phoneAuthSessionId = response.sessionId,
                        phoneAuthSessionPhone = response.phone,
                        isSendingCode = false,
                        authStatusText = smsAuthStatusText(
                            response = response,
                            fallback = "SMS-код отправлен на ${response.phone}",
                        ),
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isSendingCode = false,
                        authStatusText = error.localizedMessage ?: "Не удалось отправить SMS",
                    )
                }
            }
        }
    }

    fun resendPhoneAuth() {
        if (!ensureLegalConsentForAuth()) return
        // Read once before launching, so the request uses the id present at call time.
        val phoneAuthSessionId = _uiState.value.phoneAuthSessionId
        if (phoneAuthSessionId.isNullOrBlank()) {
            _uiState.update { it.copy(authStatusText = "Сначала запросите SMS-код") }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(isSendingCode = true, authStatusText = "Повторно отправляем SMS")
            }

            runCatching {
                apiClient.resendPhoneAuth(phoneAuthSessionId)
            }.onSuccess { response ->
                _uiState.update {
                    // The session id stays as it was, and only the phone and status text are
                    // refreshed.
                    it.copy(
                        phoneAuthSessionPhone = response.phone,
                        isSendingCode = false,
                        authStatusText = smsAuthStatusText(
                            response = response,
                            fallback = "SMS-код отправлен повторно",
                        ),
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isSendingCode = false,
                        authStatusText = error.localizedMessage ?: "Не удалось повторить SMS",
                    )
                }
            }
        }
    }

    fun verifyPhoneAuthCode(code: String) {
        if (!ensureLegalConsentForAuth()) return
        val phoneAuthSessionId = _uiState.value.phoneAuthSessionId
        val cleanCode = code.trim()
        if (phoneAuthSessionId.isNullOrBlank()) {
            _uiState.update { it.copy(authStatusText = "Сначала запросите SMS-код") }
            return
        }
        // For example, " 123 " trims to "123", which has length 3, so it is rejected before any
        // request.
        if (cleanCode.length < 4) {
            _uiState.update { it.copy(authStatusText = "Введите код из SMS") }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(isVerifyingCode = true, authStatusText = "Проверяем SMS-код")
            }

            runCatching {
                apiClient.verifyPhoneAuth(sessionId = phoneAuthSessionId, code = cleanCode)
            }.onSuccess { session ->
                saveSession(session = session, source = "sms")
            }.onFailure { error ->
                _uiState.update {
                    // In this method only this branch resets isVerifyingCode, while success
                    // hands the session to saveSession with the "sms" source tag.
                    it.copy(
                        isVerifyingCode = false,
                        authStatusText = error.localizedMessage ?: "Не удалось войти по SMS",
                    )
                }
            }
        }
    }

    /*
     * The email sign-in methods first check and normalise input synchronously,
     * then call GallaVikApiClient inside viewModelScope and write the outcome back. Registration
     * must succeed before verifyRegistration, because the code is checked against the email that
     * registration stores in pendingAuthEmail.
     */

    // Signs in with email and password. The method returns early without any state change when
    // ensureLegalConsentForAuth returns false. It shows a hint in authStatusText when the input
    // is too weak. Otherwise it calls the API and hands the session to saveSession tagged "login".
    fun loginWithPassword(email: String, password: String) {
        if (!ensureLegalConsentForAuth()) return
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        val cleanPassword = password.trim()
        // The check only requires an "@" and at least 8 characters. For example, "a@b" with
        // "1234567" (7 characters) fails, while "a@b" with "12345678" passes.
        if (!cleanEmail.contains("@") || cleanPassword.length < 8) {
            _uiState.update { it.copy(authStatusText = "Введите email и пароль от 8 символов") }
            return
        }
        // The analytics event is sent only after the input passes the checks, so rejected attempts
        // are never tracked as an auth start.
        track("auth_start", source = "login")
        viewModelScope.launch {
            // Sets the loading flag and message before the request, so the screen shows progress
            // while the call runs.
            _uiState.update { it.copy(authStatusText = "Входим в профиль", isVerifyingCode = true) }
            runCatching { apiClient.login(cleanEmail, cleanPassword) }
                .onSuccess { session -> saveSession(session, "login") }
                .onFailure { e ->
                    _uiState.update {
                        // On failure the loading flag is cleared and the exception's message is
                        // shown. The Russian fallback text is used when that message is null.
                        it.copy(
                            authStatusText = e.localizedMessage ?: "Не удалось войти",
                            isVerifyingCode = false
                        )
                    }
                }
        }
    }

    // Starts sign-up. On success the server's email is saved as pendingAuthEmail, which
    // verifyRegistration later reads. No session is created at this step.
    fun register(email: String, login: String, phone: String, password: String) {
        if (!ensureLegalConsentForAuth()) return
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        val cleanLogin = login.trim()
        val cleanPhone = phone.trim()
        val cleanPassword = password.trim()
        // All four fields must pass, or the request is never sent. For example, login "A" (1
        // character) or phone "12345" (5 characters) is rejected even when the email and password
        // are valid.
        if (!cleanEmail.contains("@") || cleanLogin.length < 2 || cleanPhone.length < 7 || cleanPassword.length < 8) {
            _uiState.update {
                it.copy(authStatusText = "Заполните имя, телефон, email и пароль от 8 символов")
            }
            return
        }
        track("auth_start", source = "register")
        viewModelScope.launch {
            _uiState.update {
                // Uses isSendingCode rather than isVerifyingCode, so this step has its own progress
                // flag, separate from login and verification.
                it.copy(authStatusText = "Создаём профиль и отправляем код", isSendingCode = true)
            }
            runCatching { apiClient.register(cleanEmail, cleanLogin, cleanPhone, cleanPassword) }
                .onSuccess { response ->
                    _uiState.update {
                        // The message depends on response.emailSent, but pendingAuthEmail is set
                        // either way, so the user can still enter a code when the email was not
                        // sent.
                        it.copy(
                            authStatusText = if (response.emailSent) {
                                "Код отправлен на " + response.email
                            } else {
                                "Код создан, письмо пока не отправлено"
                            },
                            isSendingCode = false,
                            pendingAuthEmail = response.email
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            authStatusText = e.localizedMessage ?: "Не удалось зарегистрировать",
                            isSendingCode = false
                        )
                    }
                }
        }
    }

    fun verifyRegistration(code: String) {
        if (!ensureLegalConsentForAuth()) return
        // Код подтверждается для email, на который он был отправлен при регистрации.
        val email = _uiState.value.pendingAuthEmail.trim().lowercase(Locale.ROOT)
        // Only surrounding whitespace is removed from the code; its content is passed through as
        // entered.
        val cleanCode = code.trim()
        // An empty pendingAuthEmail means registration has not succeeded in this state, so the
        // call stops here. Codes shorter than 4 characters, such as "123", are also rejected.
        if (email.isBlank() || cleanCode.length < 4) {
            _uiState.update { it.copy(authStatusText = "Введите код из письма") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(authStatusText = "Подтверждаем регистрацию", isVerifyingCode = true) }
            // A successful check yields a session that goes to saveSession tagged "register", not
            // "login", so the shared session handler can tell the two entry points apart.
            runCatching { apiClient.verifyRegistration(email, cleanCode) }
                .onSuccess { session -> saveSession(session, "register") }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            authStatusText = e.localizedMessage ?: "Не удалось подтвердить",
                            isVerifyingCode = false
                        )
                    }
                }
        }
    }

    /*
     * Keeps the screen's state in one MutableStateFlow and runs password reset and logout against the
     * API client and the local store. Password reset takes two calls in order: requestPasswordReset
     * saves the email returned by the server in pendingAuthEmail, and resetPassword reads it back from
     * state. Each request runs in viewModelScope and sets a busy flag first. A failed request clears
     * that flag and shows the error text. Logout clears state at once, then clears the stored session.
     */

    fun requestPasswordReset(email: String) {
        if (!ensureLegalConsentForAuth()) return
        val cleanEmail = email.trim().lowercase()
        if (!cleanEmail.contains("@")) {
            _uiState.update { it.copy(authStatusText = "Введите email для восстановления") }
            return
        }
        track("auth_start", path = "password_reset")
        viewModelScope.launch {
            _uiState.update { it.copy(authStatusText = "Отправляем код восстановления", isSendingCode = true) }
            runCatching { apiClient.requestPasswordReset(cleanEmail) }
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            authStatusText = if (response.emailSent) "Если профиль есть, код придёт на ${response.email}" else "Код создан, письмо пока не отправлено",
                            isSendingCode = false,
                            pendingAuthEmail = response.email,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            authStatusText = error.localizedMessage ?: "Не удалось отправить код",
                            isSendingCode = false,
                        )
                    }
                }
        }
    }

    fun resetPassword(code: String, newPassword: String) {
        if (!ensureLegalConsentForAuth()) return
        // The email comes from state, so it stays blank until a reset request has succeeded, and
        // the check below then rejects the call.
        val cleanEmail = _uiState.value.pendingAuthEmail.trim().lowercase()
        val cleanCode = code.trim()
        val cleanPassword = newPassword.trim()
        // Both values are trimmed before their length checks, so "12 " counts as 2 and fails the
        // minimum of 4.
        if (cleanEmail.isBlank() || cleanCode.length < 4 || cleanPassword.length < 8) {
            _uiState.update { it.copy(authStatusText = "Введите код и новый пароль от 8 символов") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(authStatusText = "Обновляем пароль", isVerifyingCode = true) }
            runCatching { apiClient.resetPassword(cleanEmail, cleanCode, cleanPassword) }
                .onSuccess { authSession ->
                    saveSession(authSession, "password_reset")
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            authStatusText = error.localizedMessage ?: "Не удалось обновить пароль",
                            isVerifyingCode = false,
                        )
                    }
                }
        }
    }

    fun logout() {
        track("auth_logout")
        // State is cleared synchronously, so the user and orders disappear before the store work
        // below finishes.
        _uiState.update {
            it.copy(
                user = null,
                orders = emptyList(),
                authStatusText = "Войдите, чтобы видеть заказы и персональные подборки",
                isSendingCode = false,
                isVerifyingCode = false,
                customerToken = null,
            )
        }
        // The stored session is cleared before refreshServerState runs.
        viewModelScope.launch {
            store.clearSession()
            refreshServerState()
        }
    }

    /*
     * Holds profile and session state in one state flow. Saving a name checks the input, calls the API
     * client, then passes the returned session to saveSession. saveSession resets the auth fields,
     * stores the session and reloads orders. Validation and network failures are reported in
     * authStatusText rather than thrown.
     */

    /**
     * Needs a non-blank token and a trimmed name of at least two characters. For example, "  A "
     * trims to "A" and is rejected before any network call.
     */
    fun saveProfileName(name: String) {
        val token = _uiState.value.customerToken
        if (token.isNullOrBlank()) {
            _uiState.update { it.copy(authStatusText = "Войдите заново, чтобы сохранить имя.") }
            return
        }
        val cleanName = name.trim()
        if (cleanName.length < 2) {
            _uiState.update { it.copy(authStatusText = "Введите имя минимум из двух символов.") }
            return
        }

        viewModelScope.launch {
            // On success, saveSession clears isVerifyingCode. On failure, the handler below clears
            // it.
            _uiState.update { it.copy(isVerifyingCode = true, authStatusText = "Сохраняем имя") }
            runCatching {
                apiClient.updateProfileName(cleanName, token)
            }.onSuccess { session ->
                saveSession(session, source = "profile")
                // Runs after saveSession, so it replaces the needsProfileName and authStatusText
                // values derived from the session.
                _uiState.update {
                    it.copy(
                        needsProfileName = false,
                        authStatusText = "Профиль обновлён"
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isVerifyingCode = false,
                        authStatusText = error.localizedMessage ?: "Не удалось сохранить имя"
                    )
                }
            }
        }
    }

    /**
     * Only hides the prompt locally. Nothing is sent or stored.
     */
    fun skipProfileNamePrompt() {
        _uiState.update {
            it.copy(
                needsProfileName = false,
                authStatusText = "Имя можно добавить позже."
            )
        }
    }

    /**
     * needsProfileName is true only when the session is explicitly new or incomplete, so a null
     * flag does not raise it. A fixed default login gives an empty name draft. All pending
     * auth-code fields are reset.
     */
    private fun saveSession(session: AuthSessionResponse, source: String) {
        track("auth_verified", source = source, metadata = mapOf("customerId" to session.user.id))
        _uiState.update {
            it.copy(
                user = session.user,
                customerToken = session.token,
                authStatusText = "Вы вошли как ${session.user.email.ifBlank { session.user.login }}",
                needsProfileName = session.isNewCustomer == true || session.profileComplete == false,
                profileNameDraft = session.user.login.takeUnless { it == "Клиент Реал Маркет" }
                    .orEmpty(),
                isSendingCode = false,
                isVerifyingCode = false,
                telegramSessionId = null,
                telegramAppToken = null,
                telegramBotUrl = null,
                phoneAuthSessionId = null,
                phoneAuthSessionPhone = null,
                pendingAuthEmail = ""
            )
        }
        // Runs one after another in a single coroutine, after the state update above.
        viewModelScope.launch {
            store.saveSession(session.token, session.user)
            mergeGuestStateIntoCustomer(session.token)
            loadOrders(session.user.id, session.token)
        }
    }

    private fun loadOrders(customerId: String, token: String?) {
        viewModelScope.launch {
            // Clears the loading flag on both outcomes. On failure the previous orders list is
            // kept.
            _uiState.update { it.copy(isLoadingOrders = true) }
            runCatching {
                apiClient.fetchCustomerOrders(customerId, token)
            }.onSuccess { response ->
                _uiState.update { it.copy(orders = response.items, isLoadingOrders = false) }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isLoadingOrders = false,
                        authStatusText = "Не удалось загрузить заказы: ${error.localizedMessage}"
                    )
                }
            }
        }
    }

    /*
     * Keeps the cart and favorites in UI state matched to the server and saved to the local store.
     * Server responses pass through applyCart and applyFavorites, which update _uiState and then
     * persist the same values through store. Requests are keyed by sessionId while no customer token
     * is set, and by the token otherwise. mergeGuestStateIntoCustomer folds the session's guest items
     * into the customer's.
     */

    private fun refreshServerState() {
        // Read once before launching, so both requests use the same identity.
        val token = _uiState.value.customerToken
        viewModelScope.launch {
            // Each fetch has its own runCatching, so a failed cart fetch still lets favorites
            // load, and a failure leaves that part of the state unchanged.
            runCatching {
                apiClient.fetchCart(guestId = guestIdFor(token), token = token)
            }.onSuccess(::applyCart)
            runCatching {
                apiClient.fetchFavorites(guestId = guestIdFor(token), token = token)
            }.onSuccess(::applyFavorites)
        }
    }

    // If a merge fails, the customer's own server state is loaded instead.
    private suspend fun mergeGuestStateIntoCustomer(token: String) {
        runCatching {
            apiClient.mergeGuestCartIntoCustomer(guestId = sessionId, token = token)
        }.onSuccess(::applyCart)
            .onFailure {
                runCatching {
                    apiClient.fetchCart(guestId = null, token = token)
                }.onSuccess(::applyCart)
            }
        runCatching {
            apiClient.mergeGuestFavoritesIntoCustomer(guestId = sessionId, token = token)
        }.onSuccess(::applyFavorites)
            .onFailure {
                runCatching {
                    apiClient.fetchFavorites(guestId = null, token = token)
                }.onSuccess(::applyFavorites)
            }
    }

    private fun applyCart(cartDto: CartDto) {
        // Entries with quantity zero or less are dropped, and a repeated productId keeps its last
        // quantity, so (A,2),(B,0),(A,3) gives {A=3}.
        val cart = cartDto.items
            .filter { it.quantity > 0 }
            .associate { it.productId to it.quantity }
        _uiState.update { it.copy(cart = cart) }
        // The UI gets the new cart first, and saving runs in its own coroutine.
        viewModelScope.launch { store.saveCart(cart) }
    }

    private fun applyFavorites(favoritesDto: FavoritesDto) {
        // Duplicate ids collapse into one.
        val favorites = favoritesDto.productIds.toSet()
        _uiState.update { it.copy(favorites = favorites) }
        viewModelScope.launch { store.saveFavorites(favorites) }
    }

    // Guests are identified by the session id only while no customer token is set.
    private fun guestIdFor(token: String?): String? = if (token.isNullOrBlank()) sessionId else null

    /*
     * Keeps the screen's UI state in a single MutableStateFlow and updates it from auth and favorites
     * actions. Favorite changes are applied optimistically: the new set is shown and saved to the
     * store first, then sent to the API client with a guest id and the customer token. A failed call
     * restores the earlier set in both the state and the store, and sets an error message.
     */

    /**
     * Returns the fallback only when the SMS was sent; otherwise maps known reason codes to user
     * messages, shows any unknown reason code verbatim, and uses a generic text when the reason is
     * null.
     */
    private fun smsAuthStatusText(response: PhoneAuthStartResponse, fallback: String): String {
        if (response.smsSent) return fallback
        return when (response.reason) {
            "SMS_AERO_INSUFFICIENT_BALANCE", "SMS_AERO_HTTP_402" ->
                "SMS временно недоступна: недостаточно средств на балансе SMS Aero. Используйте Telegram."
            "SMS_AERO_PHONE_BLACKLISTED" ->
                "SMS-сервис не принимает этот номер. Используйте Telegram или другой номер."
            "SMS_AERO_PHONE_INVALID" ->
                "SMS-сервис отклонил номер. Проверьте формат 79999999999."
            "SMS_AERO_TIMEOUT" ->
                "SMS-сервис не ответил вовремя. Попробуйте ещё раз или используйте Telegram."
            null -> "SMS не отправлена: проверьте настройки"
            else -> "SMS не отправлена: ${response.reason}"
        }
    }

    /**
     * Returns true at once when consent is already accepted; otherwise it sets authStatusText and
     * returns false, leaving the caller to decide whether to proceed.
     */
    private fun ensureLegalConsentForAuth(): Boolean {
        if (_uiState.value.hasAcceptedRequiredLegalConsent) return true
        _uiState.update {
            it.copy(
                authStatusText = "Перед входом нужно принять политику конфиденциальности и условия использования",
            )
        }
        return false
    }

    fun toggleFavorite(product: Product) {
        track("favorite_toggle", product)
        // The set and the token are read before the optimistic update, so the rollback and the API
        // call both use values from the moment of the tap.
        val previous = _uiState.value.favorites
        val token = _uiState.value.customerToken
        // The direction comes from the pre-update set: if favorites is {5} and product 5 is
        // toggled, willAdd is false and the id is removed.
        val willAdd = !previous.contains(product.id)
        // Optimistic local update; rolled back if the server call fails.
        _uiState.update { state ->
            state.copy(
                favorites = if (willAdd) state.favorites + product.id else state.favorites - product.id,
            )
        }
        viewModelScope.launch {
            // Persisted before the network call, so the store holds the optimistic set even if the
            // request is still pending.
            store.saveFavorites(_uiState.value.favorites)
            runCatching {
                if (willAdd) {
                    apiClient.addFavorite(product.id, guestIdFor(token), token)
                } else {
                    apiClient.removeFavorite(product.id, guestIdFor(token), token)
                }
            }.onSuccess { applyFavorites(it) }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            favorites = previous,
                            errorText = "Не удалось обновить избранное: ${error.localizedMessage}",
                        )
                    }
                    // The store is reset as well, so the persisted set matches the restored state.
                    store.saveFavorites(previous)
                }
        }
    }

    fun clearFavorites() {
        // Same optimistic pattern as toggleFavorite: the pre-clear set is kept for rollback on
        // failure.
        val previous = _uiState.value.favorites
        val token = _uiState.value.customerToken
        // Optimistic local update; rolled back if the server call fails.
        _uiState.update { it.copy(favorites = emptySet()) }
        viewModelScope.launch {
            store.saveFavorites(emptySet())
            runCatching {
                apiClient.clearFavorites(guestIdFor(token), token)
            }.onSuccess { applyFavorites(it) }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            favorites = previous,
                            errorText = "Не удалось очистить избранное: ${error.localizedMessage}",
                        )
                    }
                    store.saveFavorites(previous)
                }
        }
    }

    /*
     * Holds app-wide UI state in a single state flow and applies user actions to it: recently viewed
     * products, delivery addresses and the chosen phone model. Each action rewrites the state
     * atomically with update, then launches a coroutine that persists the value read from the flow to
     * the store.
     */

    /**
     * Example: viewing b with history [a, b, c] gives [b, a, c]; a new id on a full list of 12
     * drops the oldest.
     */
    fun markViewed(product: Product) {
        track("product_view", product = product)
        // Most recent first, without duplicates, at most 12 entries.
        _uiState.update { state ->
            state.copy(recentlyViewed = (listOf(product.id) + state.recentlyViewed.filter { it != product.id }).take(12))
        }
        viewModelScope.launch { store.saveRecentlyViewed(_uiState.value.recentlyViewed) }
    }

    fun saveDeliveryAddress(address: DeliveryAddress) {
        _uiState.update { state ->
            val withoutSame = state.deliveryAddresses.filterNot { it.id == address.id }
            // An address saved into an otherwise empty list becomes the default even if not marked
            // so.
            val shouldBeDefault = address.isDefault || withoutSame.isEmpty()
            val normalized = address.copy(isDefault = shouldBeDefault)
            // The saved address always moves to the front; when it is default, every other address
            // is cleared so it is the only default.
            val addresses = if (shouldBeDefault) listOf(normalized) + withoutSame.map { it.copy(isDefault = false) } else listOf(normalized) + withoutSame
            state.copy(deliveryAddresses = addresses)
        }
        viewModelScope.launch {
            store.saveDeliveryAddresses(_uiState.value.deliveryAddresses)
        }
        track("delivery_selected", metadata = mapOf("title" to address.title))
    }

    fun selectDefaultAddress(address: DeliveryAddress) {
        _uiState.update { state ->
            val addresses = state.deliveryAddresses.map { it.copy(isDefault = it.id == address.id) }
            state.copy(deliveryAddresses = addresses)
        }
        viewModelScope.launch {
            store.saveDeliveryAddresses(_uiState.value.deliveryAddresses)
        }
    }

    fun deleteDeliveryAddress(address: DeliveryAddress) {
        _uiState.update { state ->
            val addresses = state.deliveryAddresses.filterNot { it.id == address.id }
            // If no default is left, the first remaining address becomes the default.
            val normalized = if (addresses.any { it.isDefault } || addresses.isEmpty()) addresses else addresses.mapIndexed { index, item -> item.copy(isDefault = index == 0) }
            state.copy(deliveryAddresses = normalized)
        }
        viewModelScope.launch {
            store.saveDeliveryAddresses(_uiState.value.deliveryAddresses)
        }
    }

    fun saveSelectedPhoneModel(model: String) {
        // Only the first 40 characters go to tracking, while state and store keep the full string.
        track("phone_model_selected", metadata = mapOf("model" to model.take(40)))
        _uiState.update { it.copy(selectedPhoneModel = model) }
        viewModelScope.launch { store.saveSelectedPhoneModel(model) }
    }

    /*
     * Holds the screen state in one StateFlow and turns
     * user actions into state changes plus background work. Support submission validates the text,
     * calls track, then launches the ticket request with a submitting flag raised around it. Theme,
     * video-mute and consent setters update state first, so the UI reacts at once, then persist the
     * value through the store inside viewModelScope.
     */

    fun submitSupportTicket(
        topic: String,
        message: String,
        product: Product?,
    ) {
        // A blank topic falls back to "app". The message is checked after trimming: "  hi  "
        // becomes "hi" (2 characters), so only the prompt message is set and nothing is sent.
        val safeTopic = topic.ifBlank { "app" }
        val trimmedMessage = message.trim()
        if (trimmedMessage.length < 5) {
            _uiState.update { current ->
                current.copy(supportStatusText = "Напишите вопрос подробнее — минимум 5 символов.")
            }
            return
        }
        // Returns silently while an earlier ticket is still flagged as submitting. Both the
        // success and failure branches clear that flag.
        if (_uiState.value.isSubmittingSupportTicket) return
        // A single snapshot feeds both the track metadata and the request, so they share the same
        // session id, phone models and customer token.
        val current = _uiState.value
        track(
            event = "support_request_submit",
            product = product,
            source = "android_support",
            metadata = mapOf(
                "topic" to safeTopic,
                "text" to trimmedMessage.take(280),
                "selectedPhoneModel" to current.selectedPhoneModel,
                "detectedPhoneModel" to current.detectedPhoneModel,
            ),
        )
        // The subject is the first 90 characters of the trimmed message, and message carries all of
        // it. The track metadata gets at most 280 characters.
        val request = SupportTicketCreatePayload(
            topic = safeTopic,
            subject = trimmedMessage.take(90),
            message = trimmedMessage,
            platform = "android",
            appVersion = "0.1.0",
            productId = product?.id,
            productName = product?.name,
            metadata = mapOf(
                "analyticsSessionId" to current.sessionId,
                "source" to "android_profile_support",
                "selectedPhoneModel" to current.selectedPhoneModel,
                "detectedPhoneModel" to current.detectedPhoneModel,
                "manufacturer" to (Build.MANUFACTURER ?: ""),
                "model" to (Build.MODEL ?: ""),
            ),
        )
        viewModelScope.launch {
            _uiState.update { it.copy(supportStatusText = "Отправляем обращение", isSubmittingSupportTicket = true, lastSupportTicketNumber = null) }
            // runCatching routes any thrown exception to onFailure, which falls back to a fixed
            // message when localizedMessage is null. lastSupportTicketNumber is cleared at start and set
            // only on success.
            runCatching {
                apiClient.createSupportTicket(request, current.customerToken).ticket
            }.onSuccess { ticket ->
                _uiState.update { state -> state.copy(supportStatusText = "Готово. Обращение ${ticket.publicNumber} появилось в админке.", isSubmittingSupportTicket = false, lastSupportTicketNumber = ticket.publicNumber) }
            }.onFailure { error ->
                _uiState.update { state -> state.copy(supportStatusText = error.localizedMessage ?: "Не удалось отправить обращение", isSubmittingSupportTicket = false) }
            }
        }
    }

    fun setThemeMode(mode: String) {
        _uiState.update { current -> current.copy(themeMode = mode) }
        viewModelScope.launch {
            store.saveThemeMode(mode)
        }
    }

    fun setVideoMuted(isMuted: Boolean) {
        _uiState.update { current -> current.copy(isVideoMuted = isMuted) }
        viewModelScope.launch {
            store.saveVideoMuted(isMuted)
        }
    }

    fun acceptLegalConsent() {
        val version = LegalConsent.REQUIRED_VERSION
        _uiState.update { current ->
            current.copy(acceptedLegalConsentVersion = version)
        }
        // The version reaches state at once, but track runs only after the store save returns.
        viewModelScope.launch {
            store.saveAcceptedLegalConsentVersion(version)
            track(
                event = "legal_consent_accepted",
                source = "android_app",
                metadata = mapOf("version" to version),
            )
        }
    }

    /*
     * Keeps one screen state in a StateFlow and changes it from coroutines that call the API client:
     * loadVideos replaces the feed list, while view and reaction calls patch only the item whose id
     * matches. Every change goes through update with copy, so each coroutine applies its change to the
     * latest state.
     */

    fun loadVideos() {
        viewModelScope.launch {
            // The loading flag is set before the request, and both outcomes clear it.
            _uiState.update { it.copy(isLoadingVideos = true) }
            runCatching { apiClient.fetchVideos().items }
                .onSuccess { videos ->
                    _uiState.update {
                        it.copy(
                            videos = videos,
                            isLoadingVideos = false,
                            videoStatusText = if (videos.isEmpty()) "Видео пока не добавлены" else "Видео загружены"
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoadingVideos = false,
                            videoStatusText = error.localizedMessage ?: "Не удалось загрузить видео"
                        )
                    }
                }
        }
    }

    fun markVideoViewed(video: VideoFeedItem) {
        // An id already recorded returns early, so the tracking and the request for a video run
        // once per view model.
        if (_uiState.value.viewedVideoIds.contains(video.id)) return
        _uiState.update { state -> state.copy(viewedVideoIds = state.viewedVideoIds + video.id) }
        track(event = "video_view", metadata = mapOf("videoId" to video.id))
        viewModelScope.launch {
            // With no failure branch, an error leaves the count unchanged, and because the id is
            // already marked, the view is not sent again.
            runCatching { apiClient.sendVideoView(video.id) }
                .onSuccess { response ->
                    _uiState.update { state ->
                        state.copy(
                            videos = state.videos.map { item ->
                                if (item.id == video.id) item.copy(viewCount = response.viewCount) else item
                            }
                        )
                    }
                }
        }
    }

    fun sendVideoReaction(video: VideoFeedItem, reaction: String = "like") {
        // Reactions are not deduplicated: every call tracks and sends.
        track(event = "video_reaction", metadata = mapOf("videoId" to video.id, "reaction" to reaction))
        viewModelScope.launch {
            runCatching { apiClient.sendVideoReaction(video.id, reaction) }
                .onSuccess { response ->
                    _uiState.update { state ->
                        state.copy(
                            videos = state.videos.map { item ->
                                if (item.id == video.id) item.copy(reactionCounts = response.reactionCounts) else item
                            }
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(videoStatusText = error.localizedMessage ?: "Не удалось отправить реакцию") }
                }
        }
    }

    /*
     * Holds the screen state in one state flow and changes it only through atomic `update` calls, so
     * each coroutine builds its new state from the latest value. Video comments are fetched, cached
     * per video id and prepended on send, with `videoStatusText` carrying both progress and error text.
     * Related products are ranked by shared tokens from the current product list. Analytics events are
     * sent without waiting, and only while `sessionId` is non-blank.
     */

    fun loadVideoComments(video: VideoFeedItem) {
        viewModelScope.launch {
            // The status text is set before the request starts, so the UI shows progress while the
            // call is running.
            _uiState.update {
                it.copy(
                    videoStatusText = "Загружаем комментарии",
                )
            }
            runCatching { apiClient.fetchVideoComments(video.id).items }
                .onSuccess { comments ->
                    _uiState.update {
                        // The fetched list replaces any cached list for this video, and this video
                        // becomes the open one. On failure, the cache and the open id stay as they
                        // were.
                        it.copy(
                            selectedVideoIdForComments = video.id,
                            commentsByVideoId = it.commentsByVideoId + (video.id to comments),
                            videoStatusText = "Комментарии загружены",
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            videoStatusText = error.localizedMessage ?: "Не удалось загрузить комментарии",
                        )
                    }
                }
        }
    }

    fun closeVideoComments() {
        _uiState.update {
            // Only the open id is cleared; cached comments stay in `commentsByVideoId`.
            it.copy(
                selectedVideoIdForComments = null,
            )
        }
    }

    fun sendVideoComment(video: VideoFeedItem, text: String) {
        val cleanText = text.trim()
        // Whitespace-only input is rejected here, with no network call.
        if (cleanText.isBlank()) {
            _uiState.update { it.copy(videoStatusText = "Введите комментарий") }
            return
        }
        // The author is read once, before the coroutine starts; with no user, the guest label is
        // used.
        val author = _uiState.value.user?.login ?: "Гость"
        viewModelScope.launch {
            runCatching {
                apiClient.sendVideoComment(
                    videoId = video.id,
                    payload = VideoCommentPayload(author, null, cleanText),
                ).comment
            }.onSuccess { comment ->
                _uiState.update { state ->
                    val current = state.commentsByVideoId[video.id].orEmpty()
                    // The server's comment is put first and the video's `commentCount` is raised
                    // by one locally, both computed from `state` inside `update`. For example, a
                    // count of 4 becomes 5.
                    state.copy(
                        commentsByVideoId = state.commentsByVideoId + (video.id to listOf(comment) + current),
                        videos = state.videos.map { item ->
                            if (item.id == video.id) item.copy(commentCount = item.commentCount + 1) else item
                        },
                        videoStatusText = "Комментарий отправлен",
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(videoStatusText = error.localizedMessage ?: "Не удалось отправить комментарий")
                }
            }
        }
    }

    // Ranks the other products by how many lowercased tags, compatibility entries and categories they share.
    fun relatedProducts(product: Product, limit: Int = 8): List<Product> {
        // Example: tags [Cable], compatibility [USB-C] and category Power give tokens {cable,
        // usb-c, power}. A candidate with tag usb-c and category power scores 2, and one with no
        // overlap is dropped. Ties go to the higher rating, and `take` needs a non-negative
        // `limit`.
        val state = _uiState.value
        val tokens = (product.tags + product.compatibility + listOf(product.category))
            .map { it.lowercase() }
            .toSet()
        return state.products
            .asSequence()
            .filter { it.id != product.id }
            .map { candidate ->
                val candidateTokens = (candidate.tags + candidate.compatibility + listOf(candidate.category))
                    .map { it.lowercase() }
                    .toSet()
                candidate to candidateTokens.intersect(tokens).size
            }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Product, Int>> { it.second }.thenByDescending { it.first.rating })
            .map { it.first }
            .toList()
            .take(limit)
    }

    /**
     * Public entry point that forwards only `event`, `source` and `productId` to `track`.
     */
    fun trackEvent(event: String, source: String? = null, productId: String? = null) {
        track(
            event = event,
            source = source,
            productId = productId,
        )
    }

    private fun track(
        event: String,
        product: Product? = null,
        source: String? = null,
        path: String? = null,
        value: Int? = null,
        productId: String? = null,
        metadata: Map<String, String>? = null,
    ) {
        val id = sessionId.takeIf { it.isNotBlank() } ?: return
        val payload = AnalyticsEventPayload(
            event = event,
            sessionId = id,
            productId = product?.id ?: productId,
            category = product?.category,
            source = source,
            path = path,
            value = value,
            metadata = metadata,
        )
        // Fire-and-forget: the caller doesn't wait for the send.
        viewModelScope.launch { apiClient.trackEvent(payload) }
    }

    /*
     * Filters, ranks and tags catalogue products for display, and builds a readable device label from
     * build info. visibleProducts first narrows by category, then either just sorts, switches to
     * numeric identity matching across all products, or runs a substring search over the sorted
     * result. lightweightCategoryIds derives category ids from keyword markers, and
     * categoryTitleForIds maps such ids back to a title through CATEGORY_DEFINITIONS, whose order
     * decides which title wins. No state is kept; every method works only on its arguments.
     */

    internal fun visibleProducts(
        products: List<Product>,
        selectedCategory: String,
        query: String,
        sortOption: SortOption,
        categoryIdsByProductId: Map<String, Set<String>>
    ): List<Product> {
        // The searched text gets the same lowercasing and ё-to-е folding, so both sides compare in
        // one form.
        val normalizedQuery = query.trim().lowercase(Locale.ROOT).replace('ё', 'е')
        // Any category other than "all" drops products that have no entry in
        // categoryIdsByProductId.
        val byCategory = products.asSequence().filter { product ->
            selectedCategory == "all" || categoryIdsByProductId[product.id]?.contains(selectedCategory) == true
        }.toList()

        if (normalizedQuery.isEmpty()) return sortedProducts(byCategory, sortOption)

        // Numeric queries of at least 3 digits are matched by SKU, tag or compatibility code across all products.
        val strictQuery = strictNumericIdentityQuery(normalizedQuery)
        // Sorting by score first puts SKU hits (10000) before tag hits (9000) and compatibility
        // hits (8000), and the chosen sort option only breaks ties.
        if (strictQuery != null) {
            return products.mapNotNull { product ->
                identityMatchScore(product, strictQuery)?.let { score ->
                    product to score
                }
            }
                .sortedWith(compareByDescending<Pair<Product, Int>> { it.second }.then(compareByProduct(sortOption)))
                .map { it.first }
        }

        // The filter keeps the sorted order. Matching is a plain substring over name, SKU,
        // category and tags joined by spaces, so "case" matches a name like "iPhone Case".
        return sortedProducts(byCategory, sortOption).filter { product ->
            listOf(product.name, product.sku.orEmpty(), product.category)
                .plus(product.tags)
                .joinToString(" ")
                .lowercase(Locale.ROOT)
                .replace('ё', 'е')
                .contains(normalizedQuery)
        }
    }

    private fun strictNumericIdentityQuery(query: String): String? {
        // Non-alphanumerics are stripped before the check, so "123-45" becomes "12345" and
        // qualifies, while "12" is too short and "ab12" is not all digits.
        val value = normalizeIdentity(query)
        return value.takeIf { it.length >= 3 && it.all(Char::isDigit) }
    }

    private fun identityMatchScore(product: Product, identityQuery: String): Int? {
        // The method returns at the first tier that matches, so a product gets only its best
        // score, or null when nothing matches.
        if (normalizeIdentity(product.sku.orEmpty()) == identityQuery) return 10_000
        product.tags.firstNotNullOfOrNull { tag ->
            9_000.takeIf { normalizeIdentity(tag) == identityQuery }
        }?.let { return it }
        return product.compatibility.firstNotNullOfOrNull { value ->
            8_000.takeIf { normalizeIdentity(value) == identityQuery }
        }
    }

    /**
     * Both query and product fields pass through this, so "SM-A525" and "sm a525" both become
     * "sma525".
     */
    private fun normalizeIdentity(value: String): String = value
        .lowercase(Locale.ROOT)
        .filter { character -> character.isLetterOrDigit() }

    private fun compareByProduct(sortOption: SortOption): Comparator<Pair<Product, Int>> = Comparator { first, second ->
        val left = first.first
        val right = second.first
        when (sortOption) {
            // Passing right before left reverses the order: higher stock first, then higher
            // rating, and the negated price puts cheaper items first on a full tie.
            SortOption.Popular -> compareValuesBy(right, left, Product::stock, Product::rating, { -it.price })
            SortOption.PriceAsc -> left.price.compareTo(right.price)
            SortOption.PriceDesc -> right.price.compareTo(left.price)
            SortOption.Rating -> right.rating.compareTo(left.rating)
            // A missing oldPrice counts as zero discount, and the larger discount sorts first.
            SortOption.Discount -> ((right.oldPrice ?: right.price) - right.price).compareTo((left.oldPrice ?: left.price) - left.price)
        }
    }

    internal fun sortedProducts(products: List<Product>, sortOption: SortOption): List<Product> = when (sortOption) {
        // sortedWith is stable, so products with equal keys keep their input order.
        SortOption.Popular -> products.sortedWith(compareByDescending<Product> { it.stock }.thenByDescending { it.rating })
        SortOption.PriceAsc -> products.sortedBy { it.price }
        SortOption.PriceDesc -> products.sortedByDescending { it.price }
        SortOption.Rating -> products.sortedByDescending { it.rating }
        SortOption.Discount -> products.sortedByDescending { it.oldPrice?.minus(it.price) ?: 0 }
    }

    /**
     * Each marker check is independent, so a product can get several ids, e.g. "Чехол-книжка для
     * смартфона" gets phones and phone-cases.
     */
    internal fun lightweightCategoryIds(product: Product): Set<String> {
        val haystack = (
            listOf(product.name, product.sku.orEmpty(), product.category)
                .plus(product.tags)
                .plus(product.compatibility)
                .joinToString(" ")
                .lowercase(Locale.ROOT)
                .replace('ё', 'е')
        )
        val ids = linkedSetOf<String>()

        fun contains(markers: List<String>): Boolean = markers.any { marker -> haystack.contains(marker) }

        // With no oldPrice the price test compares against 0, so only the sale markers can mark
        // such a product special.
        if ((product.oldPrice ?: 0) > product.price || contains(listOf("скид", "акци", "sale"))) ids += "special"
        if (contains(listOf("смартфон", "телефон сотовый", "мобильный телефон"))) ids += "phones"
        if (contains(listOf("чехол", "чех", "накладка", "бампер", "книжка", "case", "cover", "силикон"))) ids += "phone-cases"
        if (contains(listOf("стекло", "пленка", "гидрогель", "glass", "film"))) ids += "protective-glass"
        if (contains(listOf("заряд", "адаптер питания", "блок питания", "magsafe", "power bank", "powerbank", "пауэрбанк", "аккумулятор"))) ids += "chargers"
        if (contains(listOf("кабель", "провод", "шнур", "typec", "type c", "type-c", "usbc", "usb c", "usb-c", "lightning", "micro usb", "cable"))) ids += "cables"
        if (contains(listOf("авто", "автомобиль", "машин", "прикуриватель", "держатель в авто", "fm трансмиттер", "car"))) ids += "auto"
        if (contains(listOf("наушник", "гарнитура", "колонка", "speaker", "airpods", "bluetooth", "блютуз", "audio", "микрофон"))) ids += "audio"
        if (contains(listOf("watch", "часы", "браслет", "ремешок", "apple watch", "mi band"))) ids += "smart-watch"
        // accessories is added when no marker matched, or when a general accessory marker is also
        // present, e.g. "держатель в авто" yields auto plus accessories.
        if (ids.isNotEmpty() && !contains(listOf("аксессуар", "переходник", "держатель", "подставка", "штатив", "попсокет"))) return ids
        ids += "accessories"
        return ids
    }

    /**
     * drop(1) skips "all", whose title is null; the first listed id found wins, so {phone-cases,
     * special} gives "Спецпредложения", and an empty set gives "Аксессуар".
     */
    internal fun categoryTitleForIds(ids: Set<String>): String = CATEGORY_DEFINITIONS
        .drop(1)
        .firstOrNull { it.first in ids }
        ?.second
        ?: "Аксессуар"

    /**
     * Returns an empty string when both fields are blank; a model that already starts with the
     * manufacturer name is kept as is, otherwise the two are joined, e.g. "Google Pixel 7".
     */
    private fun detectDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        if (manufacturer.isBlank() && model.isBlank()) return ""
        val normalizedManufacturer = when (manufacturer.lowercase(Locale.ROOT)) {
            "samsung" -> "Samsung"
            "xiaomi", "redmi", "poco" -> "Xiaomi"
            "huawei" -> "Huawei"
            "honor" -> "Honor"
            "google" -> "Google"
            "oneplus" -> "OnePlus"
            "oppo" -> "OPPO"
            "vivo" -> "Vivo"
            "realme" -> "Realme"
            else -> manufacturer.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }
        // Only a blank manufacturer leaves normalizedManufacturer blank, so a model without a
        // manufacturer is prefixed with "Android".
        val effectiveManufacturer = normalizedManufacturer.ifBlank { "Android" }
        if (model.isBlank()) return effectiveManufacturer
        return if (model.lowercase(Locale.ROOT).startsWith(effectiveManufacturer.lowercase(Locale.ROOT))) model else "$effectiveManufacturer $model"
    }

    companion object {
        /**
         * The rendered list starts at 24 items and grows in steps of 24.
         */
        const val INITIAL_RENDER_LIMIT = 24
        const val RENDER_LIMIT_STEP = 24

        /**
         * Pairs of category id and display label, kept in display order with "all" first.
         */
        private val CATEGORY_CHIP_DEFINITIONS: List<Pair<String, String>> = listOf(
            "all" to "Все",
            "phones" to "Смартфоны",
            "phone-cases" to "Чехлы",
            "protective-glass" to "Стёкла",
            "chargers" to "Зарядки",
            "cables" to "Кабели",
            "auto" to "Авто",
            "audio" to "Аудио",
            "smart-watch" to "Часы",
            "accessories" to "Аксессуары",
            "special" to "Скидки",
        )

        /**
         * Pairs of category id to title; the order sets the priority used by categoryTitleForIds.
         */
        internal val CATEGORY_DEFINITIONS = listOf(
            "all" to null,
            "special" to "Спецпредложения",
            "phones" to "Смартфоны",
            "accessories" to "Аксессуары",
            "phone-cases" to "Чехлы для телефонов",
            "protective-glass" to "Защитное стекло",
            "chargers" to "Зарядки и батареи",
            "cables" to "Кабели",
            "auto" to "Авто",
            "audio" to "Гарнитуры и колонки",
            "smart-watch" to "Смарт-часы и ремешки"
        )
    }
}

/**
 * One remembered search query; isSeed defaults to false, so an entry is marked as seeded only when
 * a caller sets it explicitly.
 */
data class RecentSearchEntry(
    val query: String,
    val fingerprint: String,
    val count: Int,
    val updatedAt: String,
    val isSeed: Boolean = false
)

/**
 * Labels where the state's productsTotal figure came from; the state starts at UNKNOWN until some
 * code picks another value.
 */
enum class ProductsTotalSource {
    UNKNOWN,
    EXACT,
    PAGINATION_FLOOR,
    LOADED,
    MIXED
}

/**
 * Every field has a default, so an empty IdentityProviderHints() can stand in before any provider
 * information is loaded.
 */
data class IdentityProviderHints(
    val providers: List<IdentityProviderAvailability> = emptyList(),
    val mode: String = "",
    val providerMode: String = "",
    val demoStatus: String = "",
    val warnings: List<String> = emptyList()
)

/**
 * enabled and configured are nullable and default to null, which keeps "not reported" apart from
 * an explicit false.
 */
data class IdentityProviderAvailability(
    val provider: String = "",
    val enabled: Boolean? = null,
    val configured: Boolean? = null,
    val mode: String = "",
    val details: String = "",
    val missingRequirements: List<String> = emptyList()
)

/**
 * The first five fields have no default and must always be supplied, while the lists and labels
 * default to empty so a sparse response still builds.
 */
data class IdentityWorkflowResponse(
    val workflowKey: String,
    val status: String,
    val provider: String,
    val actionLabel: String,
    val hint: String,
    val stateLabel: String = "",
    val technicalLabel: String = "",
    val requiredInputs: List<String> = emptyList(),
    val availableInputs: List<String> = emptyList(),
    val missingInputs: List<String> = emptyList(),
    val components: List<String> = emptyList(),
    val blockers: List<String> = emptyList(),
    val checks: List<String> = emptyList(),
    val reviewerNotes: List<String> = emptyList(),
    val deliverables: List<String> = emptyList(),
    val freeboardSurveyStatus: String = ""
)

/**
 * Describes one attached identity file by kind and name; bytes is an Int, so sizes are limited to
 * Int.MAX_VALUE.
 */
data class IdentityMediaItem(
    val kind: String,
    val fileName: String,
    val bytes: Int
)

data class IdentityReviewQueueItem(
    val requestId: String,
    val userId: String,
    val userName: String,
    val userEmail: String
)

/**
 * productId is the only field without a default, so a session can be created from a product alone
 * with every other value zeroed or empty; lastSoldPrice stays null until a value is given.
 */
data class GroupBuySession(
    val id: String = "",
    val productId: String,
    val shopName: String = "",
    val productTitle: String = "",
    val basePrice: Double = 0.0,
    val creatorRole: String = "",
    val samplePhoto: String = "",
    val participantsCount: Int = 0,
    val minParticipants: Int = 5,
    val currentPrice: Double = 0.0,
    val lastSoldPrice: Double? = null,
    val isFull: Boolean = false,
    val createdAt: String = "",
    val expiresAt: String = "",
    val secondsLeft: Int = 0,
    val currentUserJoined: Boolean = false
)

/**
 * Default API base address used when no other value is passed to the constructor.
 */
data class GallaVikApiConfig(
    val baseUrl: String = "http://10.0.2.2:5000/api"
)

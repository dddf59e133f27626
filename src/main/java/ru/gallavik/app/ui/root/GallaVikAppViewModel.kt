/*
 * Holds the root screen's state in one StateFlow. The state starts with the API base URL and the
 * device model, and is then filled from persisted store values once at startup. The init coroutine
 * restores the session, user, cart and settings and publishes them in a single update. Only after
 * that does it start the catalog, video and server-state loads, plus orders for a signed-in user
 * with a token. Public methods either launch work in viewModelScope or rewrite the state through
 * update, so callers only observe uiState.
 */
package ru.gallavik.app.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.gallavik.app.core.network.GallaVikApiClient
import ru.gallavik.app.data.store.GallaVikStore

class GallaVikAppViewModel(
    private val apiClient: GallaVikApiClient,
    private val store: GallaVikStore,
) : ViewModel() {
    private var searchJob: Job? = null
    private val _uiState = MutableStateFlow(GallaVikUiState(apiClient.baseUrl, deviceModelName = detectDeviceModel()))
    val uiState: StateFlow<GallaVikUiState> = _uiState.asStateFlow()
    /**
     * Empty until the init coroutine assigns it, just before the state copy that publishes it.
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
                    selectedPhoneModelName = savedPhoneModel,
                    themeMode = theme,
                    isVideoMuted = videoMuted,
                    acceptedLegalConsentVersion = acceptedLegalConsentVersion,
                    authStatus = if (user != null) "Вы вошли как ${user.email.ifBlank { user.login }}" else "Войдите, чтобы видеть заказы и персональные подборки",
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
        track("catalog_filter", categoryName = categoryId)
        // The visible list is rebuilt from the current query, sort and category mapping, and
        // paging is reset, for example back to 24 items after the user had expanded it to 48.
        _uiState.update {
            it.copy(
                selectedCategory = categoryId,
                visibleProducts = visibleProducts(it.products, categoryId, it.query, it.sortOption, it.categoryIdsByProductId),
                visibleProductLimit = INITIAL_RENDER_LIMIT,
            )
        }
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
        private val CATEGORY_DEFINITIONS: List<Pair<String, String>> = listOf(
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
    }
}

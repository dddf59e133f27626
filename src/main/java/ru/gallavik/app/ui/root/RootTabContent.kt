package ru.gallavik.app.ui.root

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.cart.CartScreen
import ru.gallavik.app.ui.catalog.CatalogScreen
import ru.gallavik.app.ui.home.HomeScreen
import ru.gallavik.app.ui.profile.ProfileScreen
import ru.gallavik.app.ui.video.VideoScreen

/**
 * Scaffold body of the root screen: shows the screen of the selected tab
 * inside the scaffold's padding.
 */
@Composable
internal fun RootTabContent(
    paddingValues: PaddingValues,
    viewModel: GallaVikAppViewModel,
    selectedTab: MutableState<RootTab>,
    uiState: State<GallaVikUiState>,
    previousTab: MutableState<RootTab>,
    selectedProduct: MutableState<Product?>,
    profileSubScreen: MutableState<ProfileSubScreen?>,
    isCheckoutOpen: MutableState<Boolean>,
) {
    // Reading uiState.value and selectedTab.value here subscribes this composable, so it
    // recomposes whenever either changes.
    Box(
        modifier = Modifier.padding(paddingValues)
    ) {
        // Only the selected tab's screen is composed; the others leave composition when the tab
        // changes.
        when (selectedTab.value) {
            // Tab jumps write previousTab before selectedTab, both to the target tab, so the two
            // agree after the switch. A story tap calls openStory first, so the request is already
            // issued when Catalog composes. Product and support taps set selectedProduct or
            // profileSubScreen and leave selectedTab on Home.
            RootTab.Home -> HomeScreen(
                state = uiState.value,
                onCatalogClick = {
                    previousTab.value = RootTab.Catalog
                    selectedTab.value = RootTab.Catalog
                },
                onVideoClick = {
                    previousTab.value = RootTab.Video
                    selectedTab.value = RootTab.Video
                },
                onProductClick = { product ->
                    viewModel.markViewed(product)
                    selectedProduct.value = product
                },
                onAddToCart = viewModel::addToCart,
                onToggleFavorite = viewModel::toggleFavorite,
                onCategoryStoryClick = { categoryId ->
                    viewModel.openStory(categoryId)
                    previousTab.value = RootTab.Catalog
                    selectedTab.value = RootTab.Catalog
                },
                onSupportClick = {
                    profileSubScreen.value = ProfileSubScreen.Support
                }
            )

            // This tab only forwards actions to the view model and never changes selectedTab,
            // previousTab or any sub-screen state.
            RootTab.Video -> VideoScreen(
                state = uiState.value,
                onToggleLike = viewModel::toggleVideoLike,
                onToggleFollow = viewModel::toggleFollow,
                onToggleSubscription = viewModel::toggleSubscription,
                onShareVideo = viewModel::shareVideo,
                onAddVideoProductToCart = viewModel::addVideoProductToCart,
                onToggleVideoFavorite = viewModel::toggleVideoFavorite,
                onPublishVideo = viewModel::publishVideo
            )

            // Pull-to-refresh passes force = true; other loadCatalog callers may use a non-forced
            // load. Product taps call markViewed before selectedProduct is set, as on Home and
            // Cart.
            RootTab.Catalog -> CatalogScreen(
                state = uiState.value,
                onRefresh = {
                    viewModel.loadCatalog(force = true)
                },
                onSearchChange = viewModel::updateSearchQuery,
                onSuggestionClick = viewModel::applySuggestion,
                onYandexVoiceResult = viewModel::onYandexVoiceResult,
                onToggleCameraPanel = viewModel::toggleCameraPanel,
                onProductClick = { product ->
                    viewModel.markViewed(product)
                    selectedProduct.value = product
                },
                onAddToCart = viewModel::addToCart,
                onToggleFavorite = viewModel::toggleFavorite
            )

            // Checkout calls resetCheckout before isCheckoutOpen becomes true, so it opens from a
            // reset state. The "checkout_open" event is sent with "cart" as its source.
            RootTab.Cart -> CartScreen(
                state = uiState.value,
                onGoCatalog = {
                    previousTab.value = RootTab.Catalog
                    selectedTab.value = RootTab.Catalog
                },
                onProductClick = { product ->
                    viewModel.markViewed(product)
                    selectedProduct.value = product
                },
                onRemove = viewModel::removeFromCart,
                onIncrement = viewModel::incrementQuantity,
                onClearCart = viewModel::clearCart,
                onOpenCheckout = {
                    viewModel.resetCheckout()
                    viewModel.trackEvent("checkout_open", "cart")
                    isCheckoutOpen.value = true
                }
            )

            // Sub-screen openers only set profileSubScreen and keep Profile as the selected tab.
            // Support is also reachable from Home, which writes the same value without switching
            // tabs.
            RootTab.Profile -> ProfileScreen(
                state = uiState.value,
                onThemeChange = viewModel::setTheme,
                onNotificationsChange = viewModel::setNotificationsEnabled,
                onSoloSleepChange = viewModel::setSoloSleep,
                onLoyaltyRegistration = viewModel::registerLoyalty,
                onCodeHoverChange = viewModel::setCodeHover,
                onValidatePromo = viewModel::validatePromo,
                onClearPromoResult = viewModel::clearPromoResult,
                onAddAddress = viewModel::addAddress,
                onRemoveAddress = viewModel::removeAddress,
                onSetDefaultAddress = viewModel::setDefaultAddress,
                onSubmitSupport = viewModel::submitSupport,
                onOpenFaq = viewModel::openFaq,
                onTalkWithManager = viewModel::talkWithManager,
                onCountrySelected = viewModel::selectCountry,
                onOpenFavorites = {
                    profileSubScreen.value = ProfileSubScreen.Favorites
                },
                onOpenAddresses = {
                    profileSubScreen.value = ProfileSubScreen.Addresses
                },
                onOpenMyPhone = {
                    profileSubScreen.value = ProfileSubScreen.MyPhone
                },
                onOpenSupport = {
                    profileSubScreen.value = ProfileSubScreen.Support
                },
                onOpenSettings = {
                    profileSubScreen.value = ProfileSubScreen.Settings
                },
                onOpenOrders = {
                    profileSubScreen.value = ProfileSubScreen.OrdersHistory
                }
            )
        }
    }
}

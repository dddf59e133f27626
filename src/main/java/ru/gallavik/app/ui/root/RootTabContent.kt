/*
 * Routes the root screen's tab selection to one of five feature screens and turns their callbacks
 * into view-model calls or writes to navigation state. The caller owns every MutableState passed
 * in. This function reads selectedTab and uiState, and writes previousTab, selectedTab,
 * selectedProduct, profileSubScreen and isCheckoutOpen. Acting on those writes is left to the
 * caller. Each screen gets the same uiState.value, and data actions such as cart, favourites,
 * video and sign-in are handed to viewModel.
 */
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
    // The scaffold padding is applied once on this Box, so none of the five screens is given
    // paddingValues itself.
    Box(
        modifier = Modifier.padding(paddingValues)
    ) {
        // Reading selectedTab.value during composition subscribes this function to it. Any write
        // to it, including those from the callbacks below, recomposes this function and swaps the
        // screen shown.
        when (selectedTab.value) {
            // Home's tab jumps write the same target to both previousTab and selectedTab, so the
            // two are equal right after such a jump. For example, onOpenVideo leaves both at
            // Video. onOpenStory calls openStory with the category id before switching to Catalog.
            // onOpenSupport sets the Support sub-screen without changing selectedTab.
            RootTab.Home -> HomeScreen(
                state = uiState.value,
                onOpenCatalog = {
                    previousTab.value = RootTab.Catalog
                    selectedTab.value = RootTab.Catalog
                },
                onOpenVideo = {
                    previousTab.value = RootTab.Video
                    selectedTab.value = RootTab.Video
                },
                onOpenProduct = { product ->
                    viewModel.markViewed(product)
                    selectedProduct.value = product
                },
                onAddToCart = viewModel::addToCart,
                onToggleFavorite = viewModel::toggleFavorite,
                onOpenStory = { categoryId ->
                    viewModel.openStory(categoryId)
                    previousTab.value = RootTab.Catalog
                    selectedTab.value = RootTab.Catalog
                },
                onOpenSupport = {
                    profileSubScreen.value = ProfileSubScreen.Support
                }
            )

            // Every Video callback goes straight to the view model, and this tab writes no
            // navigation state. onReact is wrapped in a lambda that passes video and reaction
            // through in order.
            RootTab.Video -> VideoScreen(
                state = uiState.value,
                onRefresh = viewModel::loadVideos,
                onViewed = viewModel::markVideoViewed,
                onReact = { video, reaction -> viewModel.sendVideoReaction(video, reaction) },
                onOpenComments = viewModel::loadVideoComments,
                onCloseComments = viewModel::closeVideoComments,
                onSendComment = viewModel::sendVideoComment,
                onSetMuted = viewModel::setVideoMuted
            )

            // Pull-to-refresh passes forceRefresh = true; other loadCatalog callers may use a non-forced
            // load. Product taps call markViewed before selectedProduct is set, as on Home and
            // Cart.
            RootTab.Catalog -> CatalogScreen(
                state = uiState.value,
                onRefresh = {
                    viewModel.loadCatalog(forceRefresh = true)
                },
                onSearchChange = viewModel::updateQuery,
                onSelectCategory = viewModel::selectCategory,
                onSelectSort = viewModel::selectSort,
                onShowMore = viewModel::showMoreProducts,
                onProductClick = { product ->
                    viewModel.markViewed(product)
                    selectedProduct.value = product
                },
                onAddToCart = viewModel::addToCart,
                onToggleFavorite = viewModel::toggleFavorite
            )

            // onOpenCatalog follows the same previousTab and selectedTab pattern as Home. Checkout
            // runs three steps in order: it calls resetCheckout, logs the event "checkout_open"
            // with "cart" as its second argument, and only then sets isCheckoutOpen to true.
            RootTab.Cart -> CartScreen(
                state = uiState.value,
                onOpenCatalog = {
                    previousTab.value = RootTab.Catalog
                    selectedTab.value = RootTab.Catalog
                },
                onOpenProduct = { product ->
                    viewModel.markViewed(product)
                    selectedProduct.value = product
                },
                onAdd = viewModel::addToCart,
                onRemove = viewModel::removeFromCart,
                onClear = viewModel::clearCart,
                onCheckout = {
                    viewModel.resetCheckout()
                    viewModel.trackEvent("checkout_open", "cart")
                    isCheckoutOpen.value = true
                }
            )

            // The sign-in, registration, password reset and legal consent callbacks are forwarded
            // to the view model. onStartTelegram and onStartSms are lambdas that pass their fields
            // through in the same order. The six onOpen callbacks only set profileSubScreen, so
            // selectedTab stays at Profile while a sub-screen is chosen.
            RootTab.Profile -> ProfileScreen(
                state = uiState.value,
                onLogout = viewModel::logout,
                onStartTelegram = { name, email, city -> viewModel.startTelegramAuth(name, email, city) },
                onCheckTelegram = viewModel::refreshTelegramAuthStatus,
                onStartSms = { phone, name -> viewModel.startPhoneAuth(phone, name) },
                onResendSms = viewModel::resendPhoneAuth,
                onVerifySms = viewModel::verifyPhoneAuthCode,
                onSaveProfileName = viewModel::saveProfileName,
                onSkipProfileName = viewModel::skipProfileNamePrompt,
                onLoginWithPassword = viewModel::loginWithPassword,
                onRegister = viewModel::register,
                onVerifyRegistration = viewModel::verifyRegistration,
                onRequestReset = viewModel::requestPasswordReset,
                onResetPassword = viewModel::resetPassword,
                onAcceptLegalConsent = viewModel::acceptLegalConsent,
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
                onOpenOrdersHistory = {
                    profileSubScreen.value = ProfileSubScreen.OrdersHistory
                }
            )
        }
    }
}

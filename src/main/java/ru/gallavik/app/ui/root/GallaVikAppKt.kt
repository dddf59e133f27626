package ru.gallavik.app.ui.root

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.checkout.CheckoutScreen
import ru.gallavik.app.ui.product.ProductDetailScreen
import ru.gallavik.app.ui.profile.DeliveryAddressesScreen
import ru.gallavik.app.ui.profile.FavoritesScreen
import ru.gallavik.app.ui.profile.MyPhoneScreen
import ru.gallavik.app.ui.profile.OrdersHistoryScreen
import ru.gallavik.app.ui.profile.SettingsScreen
import ru.gallavik.app.ui.profile.SupportScreen

@Composable
fun GallaVikApp(viewModel: GallaVikAppViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    var selectedTab by remember { mutableStateOf(RootTab.Home) }
    var previousTab by remember { mutableStateOf(RootTab.Home) }
    var selectedProduct by remember { mutableStateOf<Product?>(null) }
    var showCheckout by remember { mutableStateOf(false) }
    var profileScreen by remember { mutableStateOf<ProfileSubScreen?>(null) }
    var isShowingOneLineTeaser by remember { mutableStateOf(false) }

    // Show the teaser shortly after launch when the view model allows it
    LaunchedEffect(Unit) {
        if (viewModel.registerLaunchForTeaser()) {
            delay(900)
            isShowingOneLineTeaser = true
        }
    }

    // Back is intercepted only while there is a layer to close. On the Home tab with nothing open,
    // the system handles back as usual.
    BackHandler(enabled = isShowingOneLineTeaser || showCheckout || selectedProduct != null || profileScreen != null || selectedTab != RootTab.Home) {
        // Each back press closes one layer, in this order: teaser, checkout, product, profile
        // sub-screen, then the tab.
        when {
            isShowingOneLineTeaser -> {
                isShowingOneLineTeaser = false
                // Closing the teaser restores previousTab, the tab that was active before the last
                // bottom bar selection.
                selectedTab = previousTab
            }
            showCheckout -> showCheckout = false
            selectedProduct != null -> selectedProduct = null
            profileScreen != null -> profileScreen = null
            selectedTab != RootTab.Home -> {
                // previousTab is also reset, so a later teaser dismissal cannot restore the tab
                // just left.
                previousTab = RootTab.Home
                selectedTab = RootTab.Home
            }
        }
    }

    // Full-screen layers are drawn by early return, so only one shows at a time. Checkout takes
    // priority over product detail, and product detail over profile sub-screens.
    if (showCheckout) {
        CheckoutScreen(
            state = uiState,
            onBack = { showCheckout = false },
            onOrderComplete = {
                showCheckout = false
                previousTab = RootTab.Catalog
                selectedTab = RootTab.Catalog
                viewModel.resetCheckout()
            },
            onSubmit = { preparedOrder, name, phone, comment, address, exchange ->
                viewModel.submitOrder(preparedOrder, name, phone, comment, address, exchange)
            },
            onStepView = { step -> viewModel.trackEvent("checkout_step_view", step) }
        )
        return
    }

    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val product = selectedProduct
    if (product != null) {
        // Keyed on the product id and the product list, so related items are recomputed when
        // another product is opened from this screen or the catalog changes.
        val relatedProducts = remember(product.id, uiState.products) { viewModel.relatedProducts(product) }
        ProductDetailScreen(
            product = product,
            state = uiState,
            relatedProducts = relatedProducts,
            onBack = { selectedProduct = null },
            onAddToCart = viewModel::addToCart,
            onToggleFavorite = viewModel::toggleFavorite,
            onView = { item ->
                viewModel.markViewed(item)
                selectedProduct = item
            }
        )
        return
    }

    when (profileScreen) {
        ProfileSubScreen.Favorites -> {
            FavoritesScreen(
                state = uiState,
                onBack = { profileScreen = null },
                onOpenCatalog = {
                    profileScreen = null
                    previousTab = RootTab.Catalog
                    selectedTab = RootTab.Catalog
                },
                onView = { item ->
                    viewModel.markViewed(item)
                    selectedProduct = item
                },
                onAddToCart = viewModel::addToCart,
                onToggleFavorite = viewModel::toggleFavorite,
                onClearFavorites = viewModel::clearFavorites
            )
            return
        }
        ProfileSubScreen.Addresses -> {
            DeliveryAddressesScreen(
                state = uiState,
                onBack = { profileScreen = null },
                onSave = viewModel::saveDeliveryAddress,
                onSelectDefault = viewModel::selectDefaultAddress,
                onDelete = viewModel::deleteDeliveryAddress
            )
            return
        }
        ProfileSubScreen.MyPhone -> {
            MyPhoneScreen(
                state = uiState,
                onBack = { profileScreen = null },
                onSavePhoneModel = viewModel::saveSelectedPhoneModel
            )
            return
        }
        ProfileSubScreen.Support -> {
            SupportScreen(
                state = uiState,
                onBack = { profileScreen = null },
                onSubmit = viewModel::submitSupportTicket,
                onOpen = { source -> viewModel.trackEvent("support_open", source) }
            )
            return
        }
        ProfileSubScreen.Settings -> {
            SettingsScreen(
                state = uiState,
                onBack = { profileScreen = null },
                onThemeMode = viewModel::setThemeMode,
                onAcceptLegal = viewModel::acceptLegalConsent,
                onClearFavorites = viewModel::clearFavorites,
                onClearCart = viewModel::clearCart
            )
            return
        }
        ProfileSubScreen.OrdersHistory -> {
            OrdersHistoryScreen(
                state = uiState,
                onBack = { profileScreen = null },
                onOpenCatalog = {
                    profileScreen = null
                    previousTab = RootTab.Catalog
                    selectedTab = RootTab.Catalog
                }
            )
            return
        }
        // With no profile sub-screen open, rendering falls through to the tab layout.
        null -> Unit
    }

    // The Box lets the teaser draw over the whole Scaffold, bottom bar included.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    NavigationBarItems(
                        selectedTab = selectedTab,
                        state = uiState,
                        onSelect = { tab ->
                            previousTab = selectedTab
                            selectedTab = tab
                        }
                    )
                }
            }
        ) { paddingValues ->
            MainContent(
                padding = paddingValues,
                uiState = uiState,
                selectedTab = selectedTab,
                onProduct = { product ->
                    selectedProduct = product
                }
            )
        }

        if (isShowingOneLineTeaser) {
            OneLineTeaserScreen(
                onDismiss = {
                    isShowingOneLineTeaser = false
                    selectedTab = previousTab
                }
            )
        }
    }
}

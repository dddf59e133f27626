/*
 * Acts as the app's root navigator without a navigation library. Plain remembered state chooses
 * between full-screen layers (checkout, product detail, profile sub-screens) and the tabbed
 * Scaffold, and a teaser is drawn over the tabs. Screens change this state through their
 * callbacks, and the view model handles the data actions. The back handler unwinds the same state
 * one layer at a time. The state holders themselves are handed to RootTabContent, so tab content
 * works on the same navigation values as this function.
 */
package ru.gallavik.app.ui.root

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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

/**
 * Each navigation value is kept twice: as a holder and as a delegated var over it. The var is used
 * here, and the holder is passed down so RootTabContent shares the same state.
 */
@Composable
fun GallaVikApp(viewModel: GallaVikAppViewModel) {
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // These values live in remember, so they reset whenever GallaVikApp leaves composition, unlike
    // uiState, which comes from the view model.
    val selectedTabHolder = remember { mutableStateOf(RootTab.Home) }
    var selectedTab by selectedTabHolder
    val previousTabHolder = remember { mutableStateOf(RootTab.Home) }
    var previousTab by previousTabHolder
    val selectedProductHolder = remember { mutableStateOf<Product?>(null) }
    var selectedProduct by selectedProductHolder
    val showCheckoutHolder = remember { mutableStateOf(false) }
    var showCheckout by showCheckoutHolder
    val profileScreenHolder = remember { mutableStateOf<ProfileSubScreen?>(null) }
    var profileScreen by profileScreenHolder
    // The teaser flag stays local and is not passed down, so only this function shows or hides the
    // teaser.
    var isShowingOneLineTeaser by remember { mutableStateOf(false) }

    // Show the teaser shortly after launch when the view model allows it
    LaunchedEffect(Unit) {
        // registerLaunchForTeaser decides whether this launch shows the teaser.
        // LaunchedEffect(Unit) runs the check once per entry into composition, and the teaser
        // appears 900 ms later.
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
            // Closing checkout this way leaves its view-model state as it is; only onOpenCatalog
            // below calls resetCheckout.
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
        // onOpenCatalog closes checkout and switches to Catalog. It also sets previousTab, so a
        // later teaser dismissal stays on Catalog, and then it resets the checkout.
        CheckoutScreen(
            state = uiState,
            onBack = { showCheckout = false },
            onOpenCatalog = {
                showCheckout = false
                previousTab = RootTab.Catalog
                selectedTab = RootTab.Catalog
                viewModel.resetCheckout()
            },
            onSubmit = { name, phone, email, deliveryType, address, comment ->
                viewModel.submitOrder(name, phone, email, deliveryType, address, comment)
            },
            onTrackStep = { step -> viewModel.trackEvent("checkout_step_view", step) }
        )
        return
    }

    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val product = selectedProduct
    if (product != null) {
        // Keyed on the product id and the product list, so related items are recomputed when
        // another product is opened from this screen or the catalog changes.
        val relatedProducts = remember(product.id, uiState.products) { viewModel.relatedProducts(product) }
        // Opening a related product marks it viewed and replaces the current product instead of
        // stacking it. Back therefore leaves product detail entirely rather than returning to the
        // earlier product.
        ProductDetailScreen(
            product = product,
            state = uiState,
            related = relatedProducts,
            onBack = { selectedProduct = null },
            onAddToCart = viewModel::addToCart,
            onToggleFavorite = viewModel::toggleFavorite,
            onOpenProduct = { item ->
                viewModel.markViewed(item)
                selectedProduct = item
            }
        )
        return
    }

    // The when lists every ProfileSubScreen plus null, and each screen branch returns so the tab
    // layout is not drawn beneath it.
    when (profileScreen) {
        ProfileSubScreen.Favorites -> {
            // Opening a product from favorites leaves profileScreen set, so back from product
            // detail lands on favorites again.
            FavoritesScreen(
                state = uiState,
                onBack = { profileScreen = null },
                onOpenCatalog = {
                    profileScreen = null
                    previousTab = RootTab.Catalog
                    selectedTab = RootTab.Catalog
                },
                onOpenProduct = { item ->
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
            // The address callbacks go straight to the view model and leave profileScreen
            // unchanged, so the screen stays open after each action.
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
                onSave = viewModel::saveSelectedPhoneModel
            )
            return
        }
        ProfileSubScreen.Support -> {
            SupportScreen(
                state = uiState,
                onBack = { profileScreen = null },
                onSubmit = viewModel::submitSupportTicket,
                onTrack = { source -> viewModel.trackEvent("support_open", source) }
            )
            return
        }
        ProfileSubScreen.Settings -> {
            // onChangeTheme goes to setThemeMode. The theme wrapped around the app is chosen from
            // uiState.themeMode.
            SettingsScreen(
                state = uiState,
                onBack = { profileScreen = null },
                onChangeTheme = viewModel::setThemeMode,
                onAcceptLegalConsent = viewModel::acceptLegalConsent,
                onClearFavorites = viewModel::clearFavorites,
                onClearCart = viewModel::clearCart
            )
            return
        }
        ProfileSubScreen.OrdersHistory -> {
            // Works like the favorites catalog link: it closes the sub-screen and moves to Catalog
            // with previousTab set to match.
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
        // The Scaffold's padding values are passed to RootTabContent so tab content can be laid
        // out clear of the bottom bar.
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Each selection records the outgoing tab before switching. For example, Home
                    // to Cart sets previousTab to Home, and tapping the current tab again makes
                    // previousTab equal it.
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
            RootTabContent(
                paddingValues = paddingValues,
                viewModel = viewModel,
                selectedTab = selectedTabHolder,
                uiState = uiStateHolder,
                previousTab = previousTabHolder,
                selectedProduct = selectedProductHolder,
                profileSubScreen = profileScreenHolder,
                isCheckoutOpen = showCheckoutHolder,
            )
        }

        // Finishing the teaser does the same as pressing back on it: it hides the teaser and
        // restores previousTab.
        if (isShowingOneLineTeaser) {
            OneLineTeaserScreen(
                onFinish = {
                    isShowingOneLineTeaser = false
                    selectedTab = previousTab
                }
            )
        }
    }
}

/**
 * The RowScope receiver lets NavigationBarItem be called inside NavigationBar's row. Items follow
 * the RootTab.entries order.
 */
@Composable
internal fun RowScope.NavigationBarItems(
    selectedTab: RootTab,
    state: GallaVikUiState,
    onSelect: (RootTab) -> Unit,
) {
    RootTab.entries.forEach { tab ->
        NavigationBarItem(
            selected = tab == selectedTab,
            onClick = { onSelect(tab) },
            icon = {
                BadgedBox(
                    badge = {
                        if (tab == RootTab.Cart && state.cartCount > 0) {
                            // A badge appears only on the Cart tab, and only for a positive
                            // cartCount.
                            Badge { Text(state.cartCount.toString()) }
                        }
                    }
                ) {
                    // Tab icons carry no description, and the label text below names each tab.
                    Icon(tab.icon, contentDescription = null)
                }
            },
            label = { Text(tab.title) }
        )
    }
}

/*
 * Each test launches MainActivity against the local shop server and walks a flow with small
 * helpers: click by text or content description, scroll the active lazy list, press Back through
 * the activity and type into the search field. Assertions combine what is on screen with view
 * model state, such as rendered products, cart, favourites and recently viewed, and with what the
 * server recorded, such as analytics event names. Some tests set the server's failing switch
 * during the run so that calls answer 503. This shows the fallbacks and that local results do not
 * depend on the server. The last test skips the UI and reads the store back directly.
 */
package ru.gallavik.app

import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ApplicationProvider
import ru.gallavik.app.data.store.FavoritesFlow
import ru.gallavik.app.data.store.GallaVikStore
import ru.gallavik.app.data.store.RecentlyViewedFlow
import ru.gallavik.app.data.store.dataStore
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import ru.gallavik.app.domain.model.SortOption

/** Jobs 1-5, 17 and 18: start, catalog, Home, product detail, analytics and persistence, driven through MainActivity. */
class StartAndCatalogTest : AppTest() {
    /**
     * Home's headline, used as the sign that Home is on screen.
     */
    private val hero = "Выбери сейчас, забери сегодня."

    private fun back() {
        // Back goes through the activity's OnBackPressedDispatcher, so it reaches the app's own
        // back handlers as a system Back would.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun clickDesc(description: String, index: Int = 0) {
        // Waits until more than index nodes exist, so the index below is valid.
        waitUntil { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size > index }
        compose.onAllNodesWithContentDescription(description)[index].performClick()
        compose.waitForIdle()
    }

    /** Scrolls the screen's lazy list (Home's column or Catalog's grid) until [text] is composed. */
    private fun scrollTo(text: String) {
        // onNode fails when more than one node can scroll to an index, so this helper assumes one
        // lazy list on screen, unlike ShopUiTest.show, which takes the first.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.waitForIdle()
    }

    private fun openCatalog() {
        click("Каталог")
        waitUntil { state.products.size == 45 && !state.isLoadingCatalog }
        // The first page shows 24 of the 45 products.
        waitText("Показано 24 из 45")
    }

    private fun search(query: String) {
        // Clears the only text field first, otherwise the new query would be added to the old one.
        compose.onNode(hasSetTextAction()).apply { performTextClearance() }
        type("Название, артикул или модель", query)
        // The search waits 180 ms on the main looper, whose clock under Robolectric only moves when told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun startsOnHomeSwitchesTabsAndBackClosesOneLayer() {
        launch()
        // node() on each label checks that all five tabs are present at start.
        listOf("Главная", "Видео", "Каталог", "Корзина", "Профиль").forEach { node(it) }
        node(hero)
        openCatalog()
        // Opens the first rendered product; the delivery text below marks the detail screen.
        click(state.renderedProducts.first().name)
        waitText("Доставка и самовывоз")
        back()
        // "Обновить" marks the catalog, so one Back from the detail returns there and not to Home.
        waitText("Обновить")
        click("Профиль")
        click("Поддержка")
        waitText("Мы на связи")
        back()
        waitText("Адреса доставки")
        // The second Back leaves Profile for Home, and Profile's rows must be gone.
        back()
        waitText(hero)
        assertTrue(absent("Адреса доставки"))
    }

    @Test
    fun catalogFallsBackWhenServerFailsAndRefreshLoadsTheServerCatalog() {
        // The server fails before launch, so the first catalog load gets 503 and the app falls
        // back to its demo products.
        server.failing = true
        launch()
        click("Каталог")
        waitText("Каталог временно недоступен, показан демо-режим")
        node("Soft-touch чехол iPhone 15")
        node("Показано 4 из 4")
        node("Сервер вернул ошибку 503")
        // Chips are built from the demo products; categories without products are left out.
        assertEquals(listOf("Все", "Чехлы", "Стёкла", "Зарядки", "Кабели", "Авто", "Аксессуары", "Скидки"), state.categories.map { it.title })
        // Turning the switch off before the refresh lets the same screen load the server catalog.
        server.failing = false
        click("Обновить")
        waitText("Показано 24 из 45")
        node("Каталог синхронизирован")
        assertTrue("a stale error stays after a successful refresh", absent("Сервер вернул ошибку 503"))
    }

    @Test
    fun catalogSearchesFiltersSortsShowsMoreAndActsOnCards() {
        launch()
        openCatalog()
        scrollTo("Показать ещё")
        // "Показать ещё" loads the remaining 21 products at once: 24 becomes 45.
        click("Показать ещё")
        waitUntil { state.renderedProducts.size == 45 }
        scrollTo("Показано 45 из 45")
        click("Часы")
        // The watch category holds four products.
        waitText("Показано 4 из 4")
        click("Дороже")
        waitUntil { state.sortOption == SortOption.PriceDesc }
        // Sorted by descending price, those four come as 24990, 3290, 1290, 790.
        assertEquals(listOf(24990, 3290, 1290, 790), state.renderedProducts.map { it.price })
        click("Все")
        // The lowercase query finds "Apple AirPods Pro 2", so the search ignores case.
        search("airpods")
        waitText("Показано 1 из 1")
        node("Наушники Apple AirPods Pro 2")
        clickDesc("В корзину")
        clickDesc("Избранное")
        // With one card left, both icons act on it: one unit in the cart and one favourite.
        waitUntil { state.cart == mapOf("airpods-pro-2" to 1) && state.favorites == setOf("airpods-pro-2") }
        click("Наушники Apple AirPods Pro 2")
        // "Добавить ещё" on the detail screen shows that the product is already in the cart.
        waitText("Добавить ещё")
        back()
        // An unmatched query shows the empty-result text instead of cards.
        search("нет такого товара")
        waitText("Ничего не нашлось")
    }

    @Test
    fun homeShowsRailsAndItsShortcutsOpenCatalogVideoAndSupport() {
        launch()
        node(hero)
        // The rails are read from state only after the full catalog has loaded.
        waitUntil { state.products.size == 45 && !state.isLoadingCatalog }
        val rails = listOf(
            "Хиты в наличии" to state.hitProducts, "Новинки и свежие находки" to state.newProducts,
            "До 1000 ₽ и скидки" to state.dealProducts, "Для iPhone" to state.iphoneProducts, "В подарок до 2000 ₽" to state.giftProducts,
        )
        // Each rail must hold products, and its first product must be composed once its title is
        // scrolled into view.
        rails.forEach { (title, products) ->
            assertTrue(title, products.isNotEmpty())
            scrollTo(title)
            node(products.first().name)
        }
        scrollTo("Чехлы")
        click("Чехлы")
        waitText("Обновить")
        node("Чехлы").assertIsSelected()
        // The chip's shown count must equal the category count held in state.
        val cases = state.categories.first { it.id == "phone-cases" }.count
        node("Показано $cases из $cases")
        back()
        scrollTo("Аудио")
        click("Аудио")
        waitText("Обновить")
        node("Аудио").assertIsSelected()
        // Opening a category from Home sets selectedCategory by id, not by title.
        assertEquals("audio", state.selectedCategory)
        back()
        scrollTo("Живое видео товара")
        click("Живое видео товара")
        // substring = true because the text also contains the view count.
        waitText("просмотров", substring = true)
        back()
        scrollTo("Нужна помощь с подбором?")
        click("Связаться")
        waitText("Мы на связи")
    }

    @Test
    fun productDetailAddsToCartAndOpensRelatedProducts() {
        launch()
        openCatalog()
        search("Защитное стекло 9H")
        waitText("Показано 1 из 1")
        click("Защитное стекло 9H для iPhone 15")
        waitText("С этим товаром берут")
        // The related list is computed by the view model for the same product, so the test knows
        // which card to expect.
        val related = viewModel.relatedProducts(state.productsById.getValue("glass-iphone-15"))
        node(related.first().name)
        click("В корзину")
        waitText("Добавить ещё")
        waitUntil { state.cart == mapOf("glass-iphone-15" to 1) }
        // The related row sits below the fold: bring the row into view, then its first card.
        compose.onNode(hasScrollAction() and keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange) and hasAnyDescendant(hasText(related.first().name)))
            .performScrollTo()
        click(related.first().name)
        // Recently viewed is newest first: the related product opened last comes before the glass
        // opened earlier.
        waitUntil { state.recentlyViewed == listOf(related.first().id, "glass-iphone-15") }
        waitText("В корзину")
        back()
        waitText("Обновить")
    }

    @Test
    fun analyticsEventsReachTheServerAndAFailingCallNeverFailsTheAction() {
        launch()
        openCatalog()
        click("Дешевле")
        clickDesc("В корзину")
        // The sort and the cart change each send an event, and both names must reach the server.
        waitUntil { server.events().containsAll(listOf("catalog_sort", "add_to_cart")) }
        server.failing = true
        click("Дороже")
        // "Дороже" puts the dearest product first, the iPhone 16 Pro at 129990 ₽.
        waitText("Смартфон Apple iPhone 16 Pro 256 ГБ")
        click("Смартфон Apple iPhone 16 Pro 256 ГБ")
        waitText("Доставка и самовывоз")
        // With every call failing, opening a product still records it locally, while its
        // product_view event never reaches the server.
        assertEquals(listOf("iphone-16-pro-256"), state.recentlyViewed)
        assertFalse(server.events().contains("product_view"))
    }

    @Test
    fun cartFavouritesRecentlyViewedThemeAndConsentSurviveARestart() {
        launch()
        openCatalog()
        val first = state.renderedProducts.first()
        clickDesc("В корзину")
        clickDesc("Избранное")
        click(first.name)
        waitText("Доставка и самовывоз")
        back()
        click("Профиль")
        click("Настройки")
        click("Тёмная") // the theme list opens from the current theme
        // Switching from dark to light leaves "light" as the stored theme.
        click("Светлая")
        scrollTo("Принять")
        click("Принять")
        // The consent event is sent after its store write, which queues behind the earlier writes
        // (a store write syncs the file, which can take seconds on a busy disk).
        waitUntil(60_000) { "legal_consent_accepted" in server.events() && state.cart == mapOf(first.id to 1) }
        server.failing = true // what comes back must come from the device, not from the server
        restart()
        click("Понял") // the teaser of the second launch
        assertEquals(mapOf(first.id to 1), state.cart)
        assertEquals(setOf(first.id), state.favorites)
        assertEquals(listOf(first.id), state.recentlyViewed)
        // Cart, favourites, recently viewed, theme and consent must all come back after the
        // restart.
        assertEquals("light", state.themeMode)
        assertTrue(state.hasAcceptedRequiredLegalConsent)
    }

    @Test
    fun storedFavouritesAndRecentlyViewedReadBackOneIdEach() {
        // Skips the UI: writes through GallaVikStore, then reads the raw DataStore data through
        // the flow readers.
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val store = GallaVikStore(context)
        runBlocking {
            store.saveFavorites(setOf("case-iphone-15-silicone", "glass-iphone-15"))
            store.saveRecentlyViewed(listOf("glass-iphone-15", "case-iphone-15-silicone"))
            // Each id must come back exactly once; recently viewed must also keep its order.
            assertEquals(setOf("case-iphone-15-silicone", "glass-iphone-15"), FavoritesFlow(context.dataStore.data).first())
            assertEquals(listOf("glass-iphone-15", "case-iphone-15-silicone"), RecentlyViewedFlow(context.dataStore.data).first())
        }
    }
}

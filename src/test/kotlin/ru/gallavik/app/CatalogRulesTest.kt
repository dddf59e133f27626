package ru.gallavik.app

import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.gallavik.app.domain.model.SortOption
import ru.gallavik.app.ui.root.GallaVikAppViewModel

/** The catalog's rules, through the view model's public flow: search, categories, sort, paging, failures, related and recently viewed. */
class CatalogRulesTest : AppTest() {
    private lateinit var vm: GallaVikAppViewModel

    private fun start() {
        launch()
        waitUntil { state.products.size == 45 && !state.isLoadingCatalog }
        vm = viewModel
    }

    private fun act(block: GallaVikAppViewModel.() -> Unit) {
        scenario.onActivity { vm.block() }
        compose.waitForIdle()
    }

    private fun visible() = state.visibleProducts.map { it.id }

    /** The search is debounced: wait for the expected list, then compare, so a wrong answer fails with both lists. */
    private fun assertSearch(query: String, expected: List<String>) {
        act { updateQuery(query) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) // the main looper's clock only moves when told
        try { waitUntil(3_000) { visible() == expected } } catch (_: ComposeTimeoutException) {}
        assertEquals("query '$query'", expected, visible())
    }

    @Test
    fun searchMatchesTrimmedSubstringsFoldsYoAndMatchesNumericSkuExactlyAcrossCategories() {
        start()
        assertSearch("  AirPods ", listOf("airpods-pro-2"))
        assertSearch("оплетке", listOf("cable-3in1-braided")) // "оплётке" in the name
        assertSearch("стёкло на камеру", listOf("glass-camera-iphone-16-pro")) // "Стекло" in the name
        assertSearch("10013", listOf("glass-iphone-15"))
        assertSearch("100-13", listOf("glass-iphone-15"))
        assertSearch("1001", emptyList()) // a SKU query is exact, not a prefix
        act { selectCategory("smart-watch") }
        assertSearch("10013", listOf("glass-iphone-15")) // a SKU is found whatever the category
        assertSearch("apple", listOf("band-sport-45", "apple-watch-se-44")) // text search stays in the category
        assertEquals(24, state.renderedProductLimit)
    }

    @Test
    fun categoriesAndSortsShapeTheVisibleListAndResetPaging() {
        start()
        assertEquals(
            listOf("Все", "Смартфоны", "Чехлы", "Стёкла", "Зарядки", "Кабели", "Авто", "Аудио", "Часы", "Аксессуары", "Скидки"),
            state.categories.map { it.title },
        )
        // Popular: most in stock first, ties by rating; the three out of stock come last.
        assertEquals("film-hydrogel-matte", visible().first())
        assertEquals(listOf("redmi-note-13-256", "case-pixel-8", "powerbank-20000"), visible().takeLast(3))
        assertTrue(state.canShowMore)
        act { showMoreProducts() }
        assertEquals(45, state.renderedProducts.size)
        assertFalse(state.canShowMore)

        act { selectCategory("smart-watch") }
        assertEquals(24, state.renderedProductLimit)
        assertEquals(state.categories.first { it.id == "smart-watch" }.count, state.visibleProducts.size)
        val bySort = mapOf(
            SortOption.PriceAsc to listOf("band-sport-45", "band-milanese-41", "mi-band-8", "apple-watch-se-44"),
            SortOption.PriceDesc to listOf("apple-watch-se-44", "mi-band-8", "band-milanese-41", "band-sport-45"),
            SortOption.Rating to listOf("apple-watch-se-44", "mi-band-8", "band-sport-45", "band-milanese-41"),
            SortOption.Discount to listOf("apple-watch-se-44", "band-milanese-41", "band-sport-45", "mi-band-8"),
        )
        bySort.forEach { (sort, expected) ->
            act { selectSort(sort) }
            assertEquals(sort.name, expected, visible())
        }
        act { selectCategory("special") }
        assertEquals("iphone-15-128", visible().first()) // the largest markdown, 10 000 ₽
        assertTrue(state.visibleProducts.all { (it.oldPrice ?: 0) > it.price })
    }

    @Test
    fun aFailedRefreshKeepsTheLoadedCatalogAndSaysSo() {
        start()
        server.failing = true
        act { loadCatalog(forceRefresh = true) }
        waitUntil { state.statusText == "Каталог загружен из памяти" }
        assertEquals(45, state.products.size)
        assertEquals(24, state.renderedProducts.size)
        assertNotNull(state.errorText)
    }

    @Test
    fun relatedProductsRankBySharedTraitsAndRecentlyViewedKeepsTwelveMostRecentFirst() {
        start()
        assertEquals(
            listOf(
                "iphone-15-128", "case-iphone-15-silicone", "gift-set-iphone-15", // two shared traits, rating 4.9
                "glass-iphone-15-pro-max-privacy", "glass-camera-iphone-16-pro", // two shared traits, lower rating
                "iphone-16-pro-256", "case-iphone-15-pro-clear", "charger-20w-pd", // one shared trait, by rating
            ),
            vm.relatedProducts(state.productsById.getValue("glass-iphone-15")).map { it.id },
        )
        val viewed = state.products.take(13)
        act { viewed.forEach { markViewed(it) } }
        act { markViewed(viewed[10]) } // seen again: moves to the front, the first one seen has dropped out
        assertEquals(listOf(10, 12, 11, 9, 8, 7, 6, 5, 4, 3, 2, 1).map { viewed[it].id }, state.recentlyViewed)
    }
}

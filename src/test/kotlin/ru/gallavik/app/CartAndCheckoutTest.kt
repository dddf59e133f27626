/*
 * Drives the cart and checkout through the screens and the view model against the local stub
 * server, and compares the app's cart with the server's copy after each step. Setting
 * server.failing makes calls fail, so the tests can check that a failed cart or order call puts
 * the previous state back. The tests rely on ShopUiTest's helpers for launching, tabs and product
 * constants.
 */
package ru.gallavik.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.gallavik.app.core.format.formatRubles

class CartAndCheckoutTest : ShopUiTest() {
    /**
     * Taps the add-to-cart button inside the catalog card found by its name.
     */
    private fun addFromCatalog(name: String) = clickIn(name, hasContentDescription("В корзину"))

    /** Job 6: add from the catalog, remove one, clear; totals, savings and the guest's server cart; a failed add rolls back. */
    @Test
    fun cartAddRemoveClearSyncsWithServerAndRollsBackFailedAdd() {
        launchWithCatalog()
        tab("Каталог")
        // Each tap sends an absolute quantity, so each waits for the server before the next.
        addFromCatalog(CASE_NAME)
        // Each wait pins the server's quantity before the next tap, so taps cannot race: CASE goes
        // 1, then 2.
        waitUntil { serverCart() == mapOf(CASE to 1) }
        addFromCatalog(CASE_NAME)
        waitUntil { serverCart() == mapOf(CASE to 2) }
        addFromCatalog(GLASS_NAME)
        waitUntil { serverCart() == mapOf(CASE to 2, GLASS to 1) && state.cart == mapOf(CASE to 2, GLASS to 1) }

        tab("Корзина")
        node("3 шт.")
        node("Выгода ${formatRubles(2 * 500 + 300)}")
        node("К оплате")
        // Total to pay is 2 × 1990 + 690 = 4670 for the same three items.
        node(formatRubles(2 * 1990 + 690))
        clickIn(CASE_NAME, hasClickAction(), index = 0) // the row's minus
        waitUntil { serverCart() == mapOf(CASE to 1, GLASS to 1) && state.cart == mapOf(CASE to 1, GLASS to 1) }
        node("2 шт.")
        node("Выгода ${formatRubles(800)}")

        server.failing = true
        tab("Каталог")
        addFromCatalog(GLASS_NAME)
        waitText("Не удалось обновить корзину", substring = true)
        // The failed add must leave the cart as it was before the tap, with GLASS still at 1.
        waitUntil { state.cart == mapOf(CASE to 1, GLASS to 1) }

        server.failing = false
        tab("Корзина")
        node("2 шт.")
        click("Очистить")
        waitText("Корзина пуста")
        node("Открыть каталог")
        waitUntil { serverCart().isEmpty() && state.cart.isEmpty() }
    }

    /** Job 7: checkout from the cart: validation messages, delivery with address, order created, back to the catalog. */
    @Test
    fun checkoutValidatesCreatesOrderAndReturnsToCatalog() {
        launchWithCatalog()
        viewModel.addToCart(product(CASE))
        waitUntil { serverCart() == mapOf(CASE to 1) }
        tab("Корзина")
        click("Оформить")
        waitText("Оформление")
        click("Создать заказ")
        waitText("Укажите имя и телефон")
        type("Имя", "Иван")
        type("Телефон", "+7 999 123-45-67")
        type("Email", "ivan@example.com")
        // Picks the first radio option. The next attempt then asks for an address, so this option
        // is the one that needs delivery.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0].performClick()
        click("Создать заказ")
        waitText("Укажите адрес доставки")
        type("Адрес", "ул. Ленина, 1, кв. 5")
        type("Комментарий", "Позвонить заранее")
        click("Создать заказ")
        waitText("Заказ создан")
        // GV-10001 is the first order number the fresh stub server gives out.
        node("Номер заказа: GV-10001", substring = true)
        assertEquals(0, state.cartCount)
        waitUntil { serverCart().isEmpty() }

        click("Вернуться в каталог")
        waitText("Обновить")
        compose.onNode(hasText("Каталог") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).assertIsSelected()
        assertNull(state.createdOrder)
    }

    /** submitOrder's rules: empty cart, trimmed name/phone, address unless pickup; a failed call keeps the cart. */
    @Test
    fun checkoutRulesRejectBadInputAndKeepCartOnServerFailure() {
        launchWithCatalog()
        val vm = viewModel
        // An empty cart is refused even though the name and phone are valid.
        vm.submitOrder("Иван", "79991234567", "", "pickup", "", "")
        assertEquals("Корзина пустая", state.checkoutStatusText)

        vm.addToCart(product(GLASS))
        waitUntil { serverCart() == mapOf(GLASS to 1) }
        // Name and phone are checked after trimming, so " И " and " 123456 " are both refused with
        // the same message.
        vm.submitOrder(" И ", "79991234567", "", "pickup", "", "")
        assertEquals("Укажите имя и телефон", state.checkoutStatusText)
        vm.submitOrder("Иван", " 123456 ", "", "pickup", "", "")
        assertEquals("Укажите имя и телефон", state.checkoutStatusText)
        vm.submitOrder("Иван", "79991234567", "", "courier", "   ", "")
        assertEquals("Укажите адрес доставки", state.checkoutStatusText)

        server.failing = true
        vm.submitOrder("Иван", "79991234567", "", "pickup", "", "")
        // The failure text is not fixed, so the test waits until submitting has stopped and the
        // status has moved past both earlier texts.
        waitUntil { !state.isSubmittingOrder && state.checkoutStatusText !in setOf("Укажите адрес доставки", "Создаём заказ") }
        assertNull(state.createdOrder)
        assertEquals(mapOf(GLASS to 1), state.cart)

        server.failing = false
        // A blank comment with pickup goes through. The order is still GV-10001 because the failed
        // call created none.
        vm.submitOrder("Иван", "79991234567", "", "pickup", "   ", "")
        waitUntil { state.createdOrder != null }
        assertEquals("Заказ GV-10001 создан", state.checkoutStatusText)
        assertEquals(emptyMap<String, Int>(), state.cart)
    }

    /** A failed remove and a failed clear both put the previous cart back, in memory and in the stored cart. */
    @Test
    fun cartRollsBackFailedRemoveAndClear() {
        launchWithCatalog()
        val vm = viewModel
        vm.addToCart(product(CASE))
        waitUntil { serverCart() == mapOf(CASE to 1) }
        vm.addToCart(product(CASE))
        waitUntil { serverCart() == mapOf(CASE to 2) && state.cart == mapOf(CASE to 2) }
        // Lets any cart call still running finish before failures start, so its answer cannot land
        // later.
        settle()

        server.failing = true
        vm.removeFromCart(product(CASE))
        // Remove updates the cart at once, before the server answers; when the call fails the cart
        // goes back to 2.
        assertEquals(mapOf(CASE to 1), state.cart)
        waitUntil { state.errorText?.startsWith("Не удалось обновить корзину") == true }
        assertEquals(mapOf(CASE to 2), state.cart)

        vm.clearCart()
        // Clear also empties the cart at once and then restores all of it when the call fails.
        assertEquals(emptyMap<String, Int>(), state.cart)
        waitUntil { state.errorText?.startsWith("Не удалось очистить корзину") == true }
        assertEquals(mapOf(CASE to 2), state.cart)

        // Reading `state` runs the main looper, where the store's write does its edit.
        waitUntil { state.cart == mapOf(CASE to 2) && stored { cart } == mapOf(CASE to 2) }
    }
}

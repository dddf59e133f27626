package ru.gallavik.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileScreensTest : ShopUiTest() {
    private fun gone(text: String) = waitUntil { absent(text) }

    /**
     * Luminance of the background the open screen's list is drawn with, read from its background
     * modifier (pixels need Robolectric's native graphics, which has no Linux Arm build).
     */
    private fun backgroundLuminance(): Float {
        val background = compose.onAllNodes(hasScrollToIndexAction())[0].fetchSemanticsNode().layoutInfo.getModifierInfo()
            .map { it.modifier }.first { it.javaClass.simpleName == "BackgroundElement" }
        val color = background.javaClass.getDeclaredField("color").apply { isAccessible = true }.getLong(background)
        return Color(color.toULong()).luminance()
    }

    /** Job 8: a signed-in customer's order shows in Profile → История заказов. */
    @Test
    fun ordersHistoryListsTheSignedInCustomersOrder() {
        launchWithCatalog()
        viewModel.addToCart(product(GLASS))
        waitUntil { serverCart() == mapOf(GLASS to 1) }
        signInBySms()
        waitUntil { serverCart() == mapOf(GLASS to 1) } // the guest cart, now the customer's
        viewModel.submitOrder("Иван", "79991234567", "", "pickup", "", "")
        waitUntil { state.orders.size == 1 }

        tab("Профиль")
        openMenu("История заказов")
        waitText("Заказ GV-10001")
        node("Получение: самовывоз")
        node("Позиций: 1")
    }

    /** Job 9: the heart on a catalog card saves a favourite (also on the server); Profile → Избранное lists it and clears it. */
    @Test
    fun favouritesFromCatalogAreListedAndCleared() {
        launchWithCatalog()
        tab("Каталог")
        clickIn(CASE_NAME, hasContentDescription("Избранное"))
        waitUntil { state.favorites == setOf(CASE) && serverFavorites() == listOf(CASE) }

        tab("Профиль")
        node("Сохранено: 1")
        openMenu("Избранное")
        waitText("1 товаров сохранено")
        node(CASE_NAME)
        click("Очистить")
        waitText("Пока пусто")
        waitUntil { state.favorites.isEmpty() && serverFavorites().isEmpty() }
    }

    /** Job 11: add two addresses, make the second the default, delete the first; kept after a restart. */
    @Test
    fun deliveryAddressesAddMakeDefaultDeleteAndKeep() {
        launch()
        tab("Профиль")
        openMenu("Адреса доставки")
        type("Название", "Дом")
        type("Адрес: улица, дом, квартира", "ул. Ленина, 1, кв. 5")
        click("Сохранить адрес")
        waitText("ОСНОВНОЙ")
        click("Добавить адрес")
        type("Название", "Работа")
        type("Адрес: улица, дом, квартира", "пр. Мира, 10")
        click("Сохранить адрес")
        waitText("Всего: 2")
        click("Выбрать основным") // only the new, non-default address offers it
        waitUntil { state.defaultDeliveryAddress?.title == "Работа" }
        compose.onAllNodesWithContentDescription("Удалить")[1].performClick() // "Дом", listed second
        gone("ул. Ленина, 1, кв. 5")
        node("Всего: 1")
        node("ОСНОВНОЙ")

        restart()
        waitUntil { state.deliveryAddresses.isNotEmpty() }
        val kept = state.deliveryAddresses.single()
        assertEquals("Работа" to "пр. Мира, 10", kept.title to kept.addressLine)
        assertTrue(kept.isDefault)
    }

    /** Job 12: my phone as a typed model, the detected one, and a list row; kept after a restart. */
    @Test
    fun myPhoneCustomDetectedAndListedModelIsKept() {
        launch()
        tab("Профиль")
        openMenu("Мой телефон")
        type("Модель телефона", "Pixel 8 Pro")
        click("Сохранить")
        waitText("Pixel 8 Pro") // the profile menu's subtitle
        assertEquals("Pixel 8 Pro", state.selectedPhoneModel)

        openMenu("Мой телефон")
        val detected = state.detectedPhoneModel
        click("Сохранить определенную автоматически: $detected")
        waitUntil { state.selectedPhoneModel == detected }

        openMenu("Мой телефон")
        show("iPhone 15")
        click("iPhone 15")
        waitText("История заказов")
        node("iPhone 15")

        restart()
        waitUntil { state.selectedPhoneModel == "iPhone 15" }
    }

    /** Job 13: support from Home's card sends a ticket; from the Profile menu a contact row opens its Intent. */
    @Test
    fun supportTicketFromHomeAndContactFromProfile() {
        launch()
        show("Связаться")
        click("Связаться")
        waitText("Чем помочь?")
        click("Заказ")
        type("Сообщение", "Где мой заказ GV-10001?")
        click("Отправить в поддержку")
        waitText("Номер обращения: SUP-1001")
        assertEquals("SUP-1001", state.lastSupportTicketNumber)

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tab("Профиль")
        openMenu("Поддержка")
        show("Электронная почта")
        click("Электронная почта")
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("mailto", intent.data?.scheme)
    }

    /** Support rules: a message under 5 characters after trimming is refused unsent; a failed send shows no ticket number. */
    @Test
    fun supportTicketRefusedWithoutTextAndOnServerFailure() {
        launch()
        val vm = viewModel
        vm.submitSupportTicket("order", "  hi   ", null)
        assertEquals("Напишите вопрос подробнее — минимум 5 символов.", state.supportStatusText)

        server.failing = true
        vm.submitSupportTicket("", "Не приходит SMS", null)
        waitUntil { !state.isSubmittingSupportTicket && state.supportStatusText.startsWith("Напишите").not() }
        assertNull(state.lastSupportTicketNumber)

        server.failing = false
        vm.submitSupportTicket("", "Не приходит SMS", null)
        waitUntil { state.lastSupportTicketNumber != null }
        assertEquals("SUP-1001", state.lastSupportTicketNumber) // the refused ones never reached the server
    }

    /** Job 14: theme applied at once and kept; legal consent accepted; favourites and cart cleared. */
    @Test
    fun settingsThemeConsentAndClearing() {
        launchWithCatalog()
        viewModel.toggleFavorite(product(CASE))
        viewModel.addToCart(product(GLASS))
        waitUntil { serverCart() == mapOf(GLASS to 1) && serverFavorites() == listOf(CASE) }
        settle()
        tab("Профиль")
        openMenu("Настройки")
        click("Текущая тема приложения") // the theme card
        click("Светлая")
        waitUntil { state.themeMode == "light" }
        assertTrue(backgroundLuminance() > 0.5f)
        click("Тёмная")
        waitUntil { state.themeMode == "dark" }
        assertTrue(backgroundLuminance() < 0.5f)

        show("В избранном: 1, в корзине: 1")
        click("Очистить избранное")
        click("Очистить корзину")
        waitText("В избранном: 0, в корзине: 0")
        waitUntil { serverCart().isEmpty() && serverFavorites().isEmpty() }
        show("Принять")
        click("Принять")
        waitText("Принята версия 2026-06-11")

        restart()
        assertEquals("dark", state.themeMode)
        assertTrue(state.hasAcceptedRequiredLegalConsent)
    }
}

/*
 * Drives the Profile screen's sign-in flows through the UI and checks the results in the view
 * model state and on the local shop server. Each flow first opens Profile and accepts the legal
 * documents; without that consent every auth entry point only sets an explanation. The server
 * object plays the outside world: lastCode gives the code it made for an email or phone, and
 * confirmTelegram acts for the user in the bot. Most tests end by signing out. The last test
 * restarts the activity to check which parts of a session the app keeps.
 */
package ru.gallavik.app

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {

    /**
     * The provider buttons appear only after the consent text is clicked; waiting for the Telegram
     * button confirms that the consent took effect.
     */
    private fun openProfileWithConsent() {
        click("Профиль")
        waitText("Гость")
        click("Прочитал и принимаю")
        waitText("Войти через Telegram")
    }


    /**
     * Sign-out is checked on screen and in state: the customer token must be gone, not only the
     * header text.
     */
    private fun signOut() {
        click("Выйти")
        waitText("Вход не выполнен")
        assertNull(state.customerToken)
    }

    @Test
    fun telegramSignInMergesGuestCartAndFavouritesAndSavesName() {
        launch()
        click("Каталог")
        // The add-to-cart icons appear only after the catalog is composed; index 0 is the first
        // card.
        waitUntil { compose.onAllNodesWithContentDescription("В корзину").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("В корзину")[0].performClick()
        compose.onAllNodesWithContentDescription("Избранное")[0].performClick()
        val guest = state.sessionId
        // The guest id is captured before sign-in. The wait confirms that both writes reached the
        // server under that guest, so the later merge has guest data to move.
        waitUntil { api("GET", "me/cart", guestId = guest).contains("productId") && api("GET", "me/favorites", guestId = guest).contains("productId") }
        // single() fails if the clicks produced more than one entry, so the later checks compare
        // exactly one id.
        val inCart = state.cart.keys.single()
        val favourite = state.favorites.single()

        openProfileWithConsent()
        click("Войти через Telegram")
        waitText("Проверить Telegram и войти")
        // telegramSessionId is set once the app has started the flow; confirming on the server
        // before the check button is pressed lets that check find the contact already shared.
        server.confirmTelegram(state.telegramSessionId!!) // the user shares the contact 79990000001 in the bot
        click("Проверить Telegram и войти")
        waitText("Как вас зовут?")
        // The phone shown under the name prompt is the contact recorded by the confirmation, so it
        // proves the account came from that session.
        waitText("79990000001")
        type("Имя", "Мария")
        click("Сохранить имя")
        waitUntil { state.authStatusText == "Профиль обновлён" }
        waitText("Мария") // header
        assertTrue(absent("Как вас зовут?"))

        val token = state.customerToken!!
        // The guest's items must appear under the customer token. The merge runs as separate
        // server calls, so each check polls until its id is there.
        waitUntil { api("GET", "me/cart", token = token).contains(""""productId":"$inCart"""") }
        waitUntil { api("GET", "me/favorites", token = token).contains(""""productId":"$favourite"""") }
        // The local cart still holds the single id, so the merge did not add a duplicate entry.
        assertEquals(setOf(inCart), state.cart.keys)
        signOut()
        waitText("Гость")
    }

    @Test
    fun smsSignInWithResendAndSkippedName() {
        launch()
        openProfileWithConsent()
        click("SMS")
        type("Телефон", "79991234567")
        click("Получить SMS-код")
        waitText("Код из SMS")
        Thread.sleep(1_100) // the stub's SMS cooldown is 1 s
        click("Отправить код ещё раз")
        waitText("SMS-код отправлен повторно")
        // Resending makes a new code for the same phone and lastCode now returns it; the first
        // code no longer matches.
        val code = server.lastCode("79991234567")!!
        type("Код из SMS", code)
        click("Подтвердить код")
        waitText("Как вас зовут?")
        click("Пропустить")
        // Skipping the name still finishes sign-in: the status changes and the prompt closes, with
        // the phone as the shown identity.
        waitUntil { state.authStatusText == "Имя можно добавить позже." }
        assertTrue(absent("Как вас зовут?"))
        waitText("79991234567")
        assertEquals("79991234567", state.user!!.phone)
        signOut()
    }

    @Test
    fun emailRegisterLoginAndPasswordReset() {
        val email = "anna@example.com"
        launch()
        openProfileWithConsent()
        click("Email")
        click("Регистрация")
        type("Электронная почта", email)
        type("Логин", "anna")
        type("Телефон", "79995550011")
        type("Пароль", "secret123")
        click("Зарегистрироваться")
        waitText("Код из письма")
        // The registration code is kept under the email address, which the stub server lowercases.
        type("Код из письма", server.lastCode(email)!!)
        click("Подтвердить email")
        waitText("Выйти")
        waitText("anna")
        signOut()

        click("Email") // mode "Вход" is the default
        type("Электронная почта", email)
        type("Пароль", "secret123")
        click("Войти")
        waitText("Выйти")
        assertEquals(email, state.user!!.email)
        signOut()

        click("Email")
        click("Восстановление")
        type("Электронная почта", email)
        // The registration code is remembered because the reset code is stored under the same
        // email; the wait below ends only when a different code has replaced it.
        val registrationCode = server.lastCode(email)
        click("Получить код")
        waitText("Новый пароль")
        waitUntil { server.lastCode(email) != registrationCode }
        type("Код из письма", server.lastCode(email)!!)
        type("Новый пароль", "newsecret1")
        click("Сменить пароль")
        waitText("Выйти")
        signOut()
        // Logging in straight on the server with the new password, bypassing the app, proves the
        // reset changed the stored password.
        assertTrue(api("POST", "auth/login", """{"email":"$email","password":"newsecret1"}""").contains("\"token\""))
    }

    // Rules the sign-in rests on.

    @Test
    fun signInBeforeConsentDoesNothingAndSaysWhy() {
        launch()
        click("Профиль")
        waitText("Перед входом нужно прочитать и принять документы.")
        assertTrue(absent("Войти через Telegram"))
        val why = "Перед входом нужно принять политику конфиденциальности и условия использования"
        val vm = viewModel
        // All five entry points are called directly on the view model, since their buttons are
        // hidden before consent. After each one the status must be the same explanation, with no
        // send or verify in progress.
        listOf<() -> Unit>(
            { vm.startTelegramAuth("Анна", null, null) },
            { vm.startPhoneAuth("79991234567") },
            { vm.loginWithPassword("anna@example.com", "secret123") },
            { vm.register("anna@example.com", "anna", "79991234567", "secret123") },
            { vm.requestPasswordReset("anna@example.com") },
        ).forEach { call ->
            call()
            assertEquals(why, state.authStatusText)
            assertTrue(!state.isSendingCode && !state.isVerifyingCode)
        }
        // The explanation also reaches the screen.
        waitText(why)
        // Nothing reached the server: no code for either target, no Telegram session in state and
        // no auth_start analytics event.
        assertNull(server.lastCode("79991234567"))
        assertNull(server.lastCode("anna@example.com"))
        assertNull(state.telegramSessionId)
        assertTrue("auth_start" !in server.events())
    }

    @Test
    fun smsErrorsAreShownInPlainWords() {
        launch()
        openProfileWithConsent()
        click("SMS")
        val phone = node("Телефон")
        // Two bad inputs give two messages: a five-digit number gets one text, and the next one,
        // which the server rejects, gets the format hint.
        phone.performTextReplacement("79991")
        click("Получить SMS-код")
        waitText("Введите телефон для SMS")
        phone.performTextReplacement("8 999 123-45-67") // not 7XXXXXXXXXX: the server answers PHONE_INVALID
        click("Получить SMS-код")
        waitText("Введите телефон в формате 79999999999.")
        // After a rejected number the code field must not appear.
        assertTrue(absent("Код из SMS"))

        phone.performTextReplacement("79991234567")
        click("Получить SMS-код")
        waitText("Код из SMS")
        // Chooses a code that cannot equal the real one: 000000, or 111111 when the real code
        // happens to be 000000.
        val wrong = if (server.lastCode("79991234567") == "000000") "111111" else "000000"
        type("Код из SMS", wrong)
        click("Подтвердить код")
        waitText("Сервер вернул ошибку 400") // CODE_INVALID has no text of its own
        // A wrong code leaves the user signed out.
        assertNull(state.user)
        waitText("Гость")
    }

    @Test
    fun sessionIsRestoredAfterRestartAndLogoutIsKept() {
        launch()
        val vm = viewModel
        // Signs in through the view model to reach the restart quickly.
        vm.acceptLegalConsent()
        vm.startPhoneAuth("79991234567")
        waitUntil { state.phoneAuthSessionId != null }
        vm.verifyPhoneAuthCode(server.lastCode("79991234567")!!)
        waitUntil { state.user != null }
        val token = state.customerToken!!
        // Waits until both the token and the user are written to the store; restarting earlier
        // could bring back a half-written session.
        waitUntil { stored { customerToken } == token && stored { user } != null }

        restart()
        // The second launch shows the teaser, so it is closed before clicking.
        dismissTeaser()
        click("Профиль")
        // The restored session shows the same phone and the same token, read from the store rather
        // than from a new sign-in.
        waitText("79991234567")
        waitText("Выйти")
        assertEquals(token, state.customerToken)
        assertTrue(state.authStatusText.startsWith("Вы вошли как"))
        signOut()
        // Sign-out must also clear both stored values, or the next restart would sign the user
        // back in.
        waitUntil { stored { customerToken } == null && stored { user } == null }

        // The third launch shows no teaser, so there is nothing to close here.
        restart()
        click("Профиль")
        waitText("Гость")
        assertNull(state.user)
        assertTrue(state.hasAcceptedRequiredLegalConsent) // consent is kept, only the session went
    }
}

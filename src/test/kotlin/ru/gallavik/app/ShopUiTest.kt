/*
 * Builds on AppTest with steps that reach the UI, the view model and the local shop server. Some
 * steps wait on the screen: the full catalog, a bottom-bar tab picked by its role, or a lazy list
 * scrolled until a text appears. Others read the server's own cart and favourites. Those readers
 * send the customer token when state holds one and the guest session id otherwise, so they see
 * what the app's current identity owns on the server. signInBySms skips the UI and calls the view
 * model, taking the code from the server instead of an SMS.
 */
package ru.gallavik.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** AppTest plus the few steps the cart, checkout and profile tests share. */
abstract class ShopUiTest : AppTest() {
    /**
     * Ids and card names of two products of the local server's catalog, shared by the subclasses.
     */
    protected companion object {
        const val CASE = "case-iphone-15-silicone"
        const val CASE_NAME = "Силиконовый чехол для iPhone 15"
        const val GLASS = "glass-iphone-15"
        const val GLASS_NAME = "Защитное стекло 9H для iPhone 15"
    }

    protected fun launchWithCatalog() {
        launch()
        // 45 is the size of the server catalog, so this wait ends only once that catalog has
        // loaded, not the smaller demo list shown when the server fails.
        waitUntil { state.products.size == 45 && !state.isLoadingCatalog }
    }

    /**
     * getValue throws for an id that is not in the loaded catalog, so a wrong id fails the test at
     * once.
     */
    protected fun product(id: String) = state.productsById.getValue(id)

    /** Bottom-bar tabs by their label. */
    protected fun tab(title: String) {
        // Requiring the Tab role as well as the text keeps other nodes with the same label from
        // matching.
        compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForIdle()
    }

    /** Scrolls the screen's lazy list until the text is composed. */
    protected fun show(text: String, substring: Boolean = false) = waitUntil {
        // Uses the first node that can scroll to an index. While the list is not yet composed, or
        // the text is not found, performScrollToNode throws, runCatching turns that into false and
        // waitUntil tries again. With substring = true, part of a node's text is enough.
        runCatching { compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    /** Clicks the node matching [matcher] inside the merged card that shows [card]. */
    protected fun clickIn(card: String, matcher: SemanticsMatcher, index: Int = 0) {
        show(card)
        // The ancestor matcher limits the match to nodes inside the card that shows [card]; index
        // picks among several matches there, e.g. 1 for the second button in that card.
        compose.onAllNodes(matcher and hasAnyAncestor(hasText(card)))[index].performClick()
        compose.waitForIdle()
    }

    protected fun openMenu(title: String) {
        show(title)
        click(title)
    }

    /** The server's answer for GET path, as the current guest (or the signed-in customer). */
    protected fun serverGet(path: String): JsonObject {
        val token = state.customerToken
        // The guest id is sent only when there is no token, so after sign-in the server answers
        // for the customer, not the old guest.
        return Json.parseToJsonElement(api("GET", path, token = token, guestId = state.sessionId.takeIf { token == null })).jsonObject
    }

    /**
     * Turns {"cart":{"items":[{productId, quantity}]}} into a productId-to-quantity map; an error
     * answer has no "cart", so the !! fails the test.
     */
    protected fun serverCart(): Map<String, Int> = serverGet("me/cart")["cart"]!!.jsonObject["items"]!!.jsonArray
        .associate { it.jsonObject["productId"]!!.jsonPrimitive.content to it.jsonObject["quantity"]!!.jsonPrimitive.int }

    /**
     * Product ids in the order the server lists them.
     */
    protected fun serverFavorites(): List<String> =
        serverGet("me/favorites")["favorites"]!!.jsonObject["productIds"]!!.jsonArray.map { it.jsonPrimitive.content }

    protected fun signInBySms(phone: String = "79991234567") {
        // Consent comes first: before it, the auth calls only set an explanation in the status
        // text and start nothing.
        viewModel.acceptLegalConsent()
        viewModel.startPhoneAuth(phone)
        // The code is read only after the phone session exists, so lastCode returns the code made
        // for this start and not an older one.
        waitUntil { state.phoneAuthSessionId != null }
        viewModel.verifyPhoneAuthCode(server.lastCode(phone)!!)
        waitUntil { state.user != null && state.customerToken != null }
    }
}

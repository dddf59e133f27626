/*
 * Maps each preferences snapshot to a cart of string keys to integers, decoded from the JSON under
 * the cart key.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CartCollector(
    private val collector: FlowCollector<Map<String, Int>>,
    private val store: GallaVikStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[GallaVikStore.KEY_CART]
        val cart = raw?.let { runCatching { store.json.decodeFromString(GallaVikStore.MAP_STRING_INT, it) }.getOrNull() }
        // A missing key and undecodable JSON both end as an empty map, so collectors never receive
        // null.
        collector.emit(cart ?: emptyMap())
    }
}

/*
 * Turns each Preferences snapshot into a delivery address list by decoding the JSON under
 * KEY_ADDRESSES with the store's json and ADDRESS_LIST. When the key is absent, it emits an empty
 * list.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import ru.gallavik.app.domain.model.DeliveryAddress

class DeliveryAddressCollector(
    private val collector: FlowCollector<List<DeliveryAddress>>,
    private val store: GallaVikStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[GallaVikStore.KEY_ADDRESSES] ?: return collector.emit(emptyList())
        // Stored addresses that cannot be decoded are treated as no addresses.
        runCatching {
            // Only decoding sits inside runCatching, so an exception thrown by the downstream emit
            // in onSuccess propagates instead of falling back to the empty list.
            store.json.decodeFromString(GallaVikStore.ADDRESS_LIST, raw)
        }.onSuccess {
            collector.emit(it)
        }.onFailure {
            collector.emit(emptyList())
        }
    }
}

/*
 * Exposes a Preferences flow as a flow of delivery address lists. Each collect subscribes to
 * upstream anew through a fresh DeliveryAddressCollector, which emits one list per snapshot.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.gallavik.app.domain.model.DeliveryAddress

class DeliveryAddressFlow(private val upstream: Flow<Preferences>, private val store: GallaVikStore) : Flow<List<DeliveryAddress>> {
    override suspend fun collect(collector: FlowCollector<List<DeliveryAddress>>) {
        upstream.collect(DeliveryAddressCollector(collector, store))
    }
}

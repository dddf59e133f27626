/*
 * Adapts the preferences flow into a cart flow: every upstream snapshot passes through
 * CartCollector and emits exactly one map, possibly empty.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CartFlow(private val upstream: Flow<Preferences>, private val store: GallaVikStore) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        upstream.collect(CartCollector(collector, store))
    }
}

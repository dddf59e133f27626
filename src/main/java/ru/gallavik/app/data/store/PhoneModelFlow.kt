/*
 * Turns a Preferences flow into a phone-model flow; each collect subscribes to upstream anew
 * through a fresh PhoneModelCollector.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PhoneModelFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PhoneModelCollector(collector))
    }
}

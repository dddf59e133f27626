/*
 * Maps each Preferences snapshot to its stored phone model, emitting an empty string when
 * KEY_PHONE_MODEL is unset.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PhoneModelCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val phoneModel = value[GallaVikStore.KEY_PHONE_MODEL] ?: ""
        collector.emit(phoneModel)
    }
}

/*
 * Passes the legal consent version from each preferences snapshot downstream unchanged, emitting
 * null when the key is not present.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LegalConsentVersionCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[GallaVikStore.KEY_LEGAL_CONSENT_VERSION])
    }
}

package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Reads the session id from the preferences snapshot, falling back to empty. */
class SessionIdCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits an empty string, so downstream never receives null.
        downstream.emit(value[GallaVikStore.KEY_SESSION_ID].orEmpty())
    }
}

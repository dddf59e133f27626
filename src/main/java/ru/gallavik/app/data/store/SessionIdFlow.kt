package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that reads just the session id from the preferences snapshot. */
private class SessionIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect subscribes to upstream anew and emits once per snapshot, even if unchanged.
        upstream.collect(SessionIdCollector(collector))
    }
}

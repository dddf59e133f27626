/*
 * Turns a Preferences flow into a theme-mode flow; each collect subscribes to upstream anew
 * through a fresh ThemeModeCollector.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ThemeModeCollector(collector))
    }
}

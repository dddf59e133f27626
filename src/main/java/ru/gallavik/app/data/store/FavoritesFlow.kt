/*
 * Wraps the preferences flow so that each snapshot emits the favorites set built by
 * FavoritesCollector; nothing is read until collect is called.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FavoritesFlow(private val upstream: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(FavoritesCollector(collector))
    }
}

/*
 * Emits the favorites as a set parsed from the comma-separated string under the favorites key.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FavoritesCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Blank pieces are dropped and duplicates collapse, so "a,,a" yields {a}; a missing key
        // yields an empty set.
        collector.emit(value[GallaVikStore.KEY_FAVORITES]?.split(',')?.filter(String::isNotBlank)?.toSet() ?: emptySet())
    }
}

/*
 * Emits the recently viewed entries as a list parsed from the comma-separated string under that
 * key.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecentlyViewedCollector(private val collector: FlowCollector<List<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Order and duplicates are kept; blank pieces from doubled or trailing commas are removed,
        // so "a,,b," gives [a, b].
        collector.emit(value[GallaVikStore.KEY_RECENTLY_VIEWED]?.split(',')?.filter(String::isNotBlank) ?: emptyList())
    }
}

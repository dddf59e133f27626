/*
 * Maps each Preferences snapshot to its stored theme mode, emitting "light" when KEY_THEME_MODE is
 * unset.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val themeMode = value[GallaVikStore.KEY_THEME_MODE] ?: "light"
        collector.emit(themeMode)
    }
}

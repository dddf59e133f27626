/*
 * Stores the chosen theme mode string into a preferences edit.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.MutablePreferences

private class SaveThemeModeEdit(
    private val mode: String,
) {
    /** Persists the user-chosen theme mode. */
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Written verbatim, replacing any earlier mode.
        preferences[GallaVikStore.KEY_THEME_MODE] = mode
    }
}

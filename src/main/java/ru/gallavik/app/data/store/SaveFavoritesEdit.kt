package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.MutablePreferences

private class SaveFavoritesEdit(
    private val favorites: Set<String>,
) {
    /** Persists all favorite ids, joining them into the stored comma-delimited string. */
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Ids must not contain ","; an empty set writes an empty string.
        preferences[GallaVikStore.KEY_FAVORITES] = favorites.joinToString(",")
    }
}

package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.MutablePreferences

private class SaveRecentlyViewedEdit(
    private val viewed: List<String>,
) {
    /** Persists the recently-viewed ids, joining them into the stored comma-delimited string. */
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Order and duplicates of the list are kept; ids must not contain ",".
        preferences[GallaVikStore.KEY_RECENTLY_VIEWED] = viewed.joinToString(",")
    }
}

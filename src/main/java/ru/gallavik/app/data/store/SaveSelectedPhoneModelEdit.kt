package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.MutablePreferences

private class SaveSelectedPhoneModelEdit(
    private val model: String,
) {
    /** Persists the picked phone model, or drops the key when the pick is blank. */
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Whitespace-only input counts as blank, so it removes the key instead of storing spaces.
        if (model.isBlank()) {
            preferences.remove(GallaVikStore.KEY_PHONE_MODEL)
        } else {
            preferences[GallaVikStore.KEY_PHONE_MODEL] = model
        }
    }
}

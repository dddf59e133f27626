/*
 * Saves a session into a preferences edit as two keys, token and user.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.MutablePreferences
import ru.gallavik.app.domain.model.AuthUser

private class SaveSessionEdit(
    private val token: String,
    private val store: GallaVikStore,
    private val user: AuthUser,
) {
    /** Persists the session token and the serialized user. */
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[GallaVikStore.KEY_TOKEN] = token
        // The user becomes a JSON string via the store's json instance and AuthUser's serializer.
        preferences[GallaVikStore.KEY_USER] = store.json.encodeToString(AuthUser.serializer(), user)
    }
}

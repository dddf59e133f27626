/*
 * Stores the video mute flag in a preferences edit.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.MutablePreferences

private class SaveVideoMutedEdit(
    private val isMuted: Boolean,
) {
    /** Persists the video mute toggle. */
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Overrides readers' muted default for an absent key.
        preferences[GallaVikStore.KEY_VIDEO_MUTED] = isMuted
    }
}

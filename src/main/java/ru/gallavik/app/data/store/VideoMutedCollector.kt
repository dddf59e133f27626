package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Reads the video mute flag from the preferences snapshot, falling back to muted. */
class VideoMutedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key emits true; only an explicitly stored false reads as unmuted.
        downstream.emit(value[GallaVikStore.KEY_VIDEO_MUTED] ?: true)
    }
}

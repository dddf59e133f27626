package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that reads just the video mute flag from the preferences snapshot. */
private class VideoMutedFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once per upstream snapshot; repeated equal values are not filtered out here.
        upstream.collect(VideoMutedCollector(collector))
    }
}

/*
 * Turns each preferences snapshot into an AuthUser by decoding the JSON stored under the user key,
 * or into null when that key is absent.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import ru.gallavik.app.domain.model.AuthUser

class AuthUserCollector(
    private val collector: FlowCollector<AuthUser?>,
    private val store: GallaVikStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[GallaVikStore.KEY_USER]
        // runCatching turns malformed or mismatched JSON into null, so bad stored data makes the
        // downstream see null rather than end the flow with an exception.
        collector.emit(raw?.let { runCatching { store.json.decodeFromString(AuthUser.serializer(), it) }.getOrNull() })
    }
}

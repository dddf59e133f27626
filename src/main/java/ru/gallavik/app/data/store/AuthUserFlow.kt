/*
 * Exposes a Flow of AuthUser by collecting the preferences flow through AuthUserCollector, so each
 * upstream emission yields one decoded user or null.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.gallavik.app.domain.model.AuthUser

class AuthUserFlow(private val upstream: Flow<Preferences>, private val store: GallaVikStore) : Flow<AuthUser?> {
    override suspend fun collect(collector: FlowCollector<AuthUser?>) {
        upstream.collect(AuthUserCollector(collector, store))
    }
}

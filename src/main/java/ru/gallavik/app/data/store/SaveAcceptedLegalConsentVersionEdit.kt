/*
 * Stores the accepted legal-consent version into a preferences edit.
 */
package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.MutablePreferences

private class SaveAcceptedLegalConsentVersionEdit(
    private val version: String,
) {
    /** Records the legal-consent version the user accepted. */
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Replaces any earlier value, keeping only the latest accepted version.
        preferences[GallaVikStore.KEY_LEGAL_CONSENT_VERSION] = version
    }
}

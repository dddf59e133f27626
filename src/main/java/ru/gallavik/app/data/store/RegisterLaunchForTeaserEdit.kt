package ru.gallavik.app.data.store

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

private class RegisterLaunchForTeaserEdit(
    private val shouldShow: Ref.BooleanRef,
) {
    /**
     * Registers one app launch and reports whether the teaser should be shown now.
     *
     * From the 4th launch on, the teaser is marked as shown and [shouldShow] is set.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        // A missing count reads as 0, so the first launch stores 1 and the fourth stores 4.
        val launchCount = (preferences[GallaVikStore.KEY_TEASER_LAUNCH_COUNT] ?: 0) + 1
        preferences[GallaVikStore.KEY_TEASER_LAUNCH_COUNT] = launchCount

        // Every launch from the fourth on sets both flags again; KEY_TEASER_SHOWN is never read
        // here.
        if (launchCount >= 4) {
            preferences[GallaVikStore.KEY_TEASER_SHOWN] = true
            shouldShow.element = true
        }
    }
}

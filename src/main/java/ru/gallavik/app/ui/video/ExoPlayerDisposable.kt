/*
 * Releases the wrapped ExoPlayer when the owning Compose disposable effect is disposed.
 */
package ru.gallavik.app.ui.video

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // The released player must not be used again.
        player.release()
    }
}

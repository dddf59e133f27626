/*
 * Runs haptics and raises the glitch flag, flips the lift flag repeatedly, then hides the content
 * and curtain before onFinish.
 */
package ru.gallavik.app.ui.root

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun glitchSequence(context: Context, onFinish: () -> Unit, glitch: MutableState<Boolean>, contentLifted: MutableState<Boolean>, contentVisible: MutableState<Boolean>, curtainOpen: MutableState<Boolean>) {
    runNoNoNoHaptics(context)
    glitch.value = true
    // 15 flips at 80 ms take 1200 ms, and the odd count leaves contentLifted inverted.
    repeat(15) {
        contentLifted.value = !contentLifted.value
        delay(80)
    }
    delay(1220)
    glitch.value = false
    contentVisible.value = false
    curtainOpen.value = false
    delay(760)
    onFinish()
}

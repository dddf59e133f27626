/*
 * Sets the content, lift and curtain flags to false, then suspends 820 ms before calling onFinish.
 */
package ru.gallavik.app.ui.root

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun closeCurtain(onFinish: () -> Unit, contentVisible: MutableState<Boolean>, contentLifted: MutableState<Boolean>, curtainOpen: MutableState<Boolean>) {
    contentVisible.value = false
    contentLifted.value = false
    curtainOpen.value = false
    delay(820)
    onFinish()
}

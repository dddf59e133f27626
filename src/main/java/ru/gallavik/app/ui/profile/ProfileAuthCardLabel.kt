/*
 * Supplies a row label that reads as progress text while state.isVerifyingCode is true, and as the
 * check-Telegram-and-sign-in prompt otherwise.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.gallavik.app.ui.root.GallaVikUiState

@Suppress("FunctionName")
internal class ProfileAuthCardLabel(private val state: GallaVikUiState) {
    @Composable
    fun RowScope.Content() {
        Text(if (state.isVerifyingCode) "Проверяем..." else "Проверить Telegram и войти")
    }
}

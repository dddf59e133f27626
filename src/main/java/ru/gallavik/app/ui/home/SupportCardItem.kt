/*
 * Renders SupportCard inside a lazy list item and hands it the callback that opens support.
 */
package ru.gallavik.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SupportCardItem(
    private val onOpenSupport: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SupportCard(onOpenSupport = onOpenSupport)
    }
}

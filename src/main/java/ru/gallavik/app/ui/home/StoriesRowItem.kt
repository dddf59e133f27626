/*
 * Renders StoriesRow inside a lazy list item and passes it the story callback, which takes a
 * String.
 */
package ru.gallavik.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class StoriesRowItem(
    private val onOpenStory: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        StoriesRow(onOpenStory = onOpenStory)
    }
}

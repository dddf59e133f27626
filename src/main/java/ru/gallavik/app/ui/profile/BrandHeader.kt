/*
 * Renders a section header naming the brand, with a subtitle counting the models passed in.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.gallavik.app.ui.shared.SectionHeader

@Composable
fun LazyItemScope.BrandHeader(brand: String, visibleModels: List<String>) {
    SectionHeader(brand, subtitle = "${visibleModels.size} моделей")
}

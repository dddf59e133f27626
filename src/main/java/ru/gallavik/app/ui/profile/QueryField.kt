/*
 * Provides single-line search fields with a search icon and a placeholder. QueryField writes
 * typing straight into the caller's MutableState. RMSearchField leaves state to the caller through
 * value and onValueChange, and takes its placeholder and modifier as parameters.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.QueryField(query: MutableState<String>) {
    OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), leadingIcon = { Icon(Icons.Default.Search, null) }, placeholder = { Text("Найдите бренд или модель") }, singleLine = true)
}

/**
 * Unlike QueryField, this needs no LazyItemScope receiver, so it works outside a lazy list.
 */
@Composable
internal fun RMSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    OutlinedTextField(value, onValueChange, modifier, leadingIcon = { Icon(Icons.Default.Search, null) }, placeholder = { Text(placeholder) }, singleLine = true)
}

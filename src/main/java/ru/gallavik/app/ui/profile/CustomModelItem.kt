/*
 * Shows a card where the user types a model name by hand and saves it. The text lives in a
 * caller-owned MutableState, so the caller can read or reset it. Saving passes the trimmed text to
 * onSave and then calls onBack.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.shared.SectionHeader

@Composable
fun LazyItemScope.CustomModelItem(
    onSave: (String) -> Unit,
    onBack: () -> Unit,
    customModel: MutableState<String>
) {
    CardSurface {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionHeader("Своя модель", subtitle = "Если автоопределение или список не подошли")
            OutlinedTextField(customModel.value, { customModel.value = it }, Modifier.fillMaxWidth(), label = { Text("Модель") }, placeholder = { Text("iPhone 13 Pro, Xiaomi 13T, Pixel 8, raw_proposal") }, singleLine = true)
            // Whitespace-only input keeps the button disabled; for example, "  " trims to empty.
            PrimaryButton("Сохранить", enabled = customModel.value.trim().isNotBlank()) {
                onSave(customModel.value.trim())
                // onBack runs only after onSave, so leaving the screen follows the handover of the
                // value.
                onBack()
            }
        }
    }
}

package ru.gallavik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.gallavik.app.ui.root.GallaVikUiState

// Content of one entry in the phone model list: a row that saves the model and goes back when picked.
internal class MyPhoneScreenItem(
    private val items: List<String>,
    private val state: GallaVikUiState,
    private val onSave: (String?) -> Unit,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val model = items[index]
        val isSelected = model == state.selectedPhoneModel

        // Keyed on onSave, model and onBack, so ModelRow gets the same lambda across
        // recompositions until one of them changes.
        val saveAction = remember(onSave, model, onBack) {
            {
                // Saves before going back, so the pick is stored before the screen closes.
                onSave(model)
                onBack()
            }
        }

        ModelRow(model, isSelected, saveAction)
    }
}

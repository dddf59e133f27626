/*
 * A click action that saves its fixed model and then calls onBack, in that order.
 */
package ru.gallavik.app.ui.profile

private class ModelSelectAction(
    private val onSave: (String) -> Unit,
    private val model: String,
    private val onBack: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onSave(model)
        onBack()
    }
}

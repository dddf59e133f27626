/*
 * Renders a support request form with topic chips, a product search shown only for the "product"
 * topic, a message field, status text and a submit button. The caller owns every editable value as
 * a MutableState; this code only reads and writes those values. Product matches and the resolved
 * selected product also arrive from the caller. On submit, the topic id and message go to
 * onSubmit, plus the product when the topic is "product".
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.shared.SectionHeader
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

/**
 * The resolved selectedProduct comes in separately from selectedProductIdState. A row tap here
 * writes only the id, so the caller must turn that id into selectedProduct.
 */
@Composable
internal fun SupportScreenContent(
    state: GallaVikUiState,
    onSubmit: (String, String, Product?) -> Unit,
    selectedProduct: Product?,
    onTrack: (String) -> Unit,
    selectedTopicState: MutableState<String>,
    productQueryState: MutableState<String>,
    productMatches: List<Product>,
    selectedProductIdState: MutableState<String?>,
    messageState: MutableState<String>
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SectionHeader("Чем помочь?", subtitle = "Выберите тему и опишите вопрос")
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A chip shows as selected when its id equals the stored topic. Tapping stores the id
            // and reports "topic_" plus the id, so id "product" sends "topic_product". Tapping an
            // already selected chip stores it again and reports again.
            SUPPORT_TOPICS.forEach { topic ->
                FilterChip(
                    selected = selectedTopicState.value == topic.id,
                    onClick = {
                        selectedTopicState.value = topic.id
                        onTrack("topic_${topic.id}")
                    },
                    label = { SupportTopicLabel(topic) }
                )
            }
        }

        // Switching to another topic hides the product fields but leaves the query and the
        // selected id as they were.
        if (selectedTopicState.value == "product") {
            OutlinedTextField(
                value = productQueryState.value,
                onValueChange = { productQueryState.value = it },
                label = { SupportFieldLabel() },
                placeholder = { SupportFieldPlaceholder() },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a row stores its id and replaces the query with the product's name, so
                // the field shows the chosen product. Narrowing productMatches from the query is
                // left to the caller.
                productMatches.forEach { product ->
                    ProductPickRow(product, selectedProductIdState.value == product.id) {
                        selectedProductIdState.value = product.id
                        productQueryState.value = product.name
                    }
                }
            }
        }

        OutlinedTextField(
            value = messageState.value,
            onValueChange = { messageState.value = it },
            label = { SupportMessageLabel() },
            placeholder = { SupportMessagePlaceholder() },
            minLines = 4,
            maxLines = 7,
            modifier = Modifier.fillMaxWidth()
        )

        Text(state.supportStatusText, color = rmMuted(), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The ticket number line is drawn only while lastSupportTicketNumber is non-null.
        state.lastSupportTicketNumber?.let { Text("Номер обращения: $it", color = rmInk(), fontWeight = FontWeight.Black) }
        // While isSubmittingSupportTicket is true, the button is disabled and its label changes,
        // so onSubmit cannot fire again during that time.
        PrimaryButton(
            if (state.isSubmittingSupportTicket) "Отправляем..." else "Отправить в поддержку",
            enabled = !state.isSubmittingSupportTicket,
            onClick = {
                onSubmit(
                    selectedTopicState.value,
                    messageState.value,
                    selectedProduct.takeIf { selectedTopicState.value == "product" }
                )
            }
        )
    }
}

/**
 * Each label helper wraps one fixed string in a Text for the slot that uses it.
 */
@Composable
private fun SupportTopicLabel(topic: SupportTopicOption) {
    Text(topic.label)
}

@Composable
private fun SupportFieldLabel() {
    Text("Поиск товара")
}

@Composable
private fun SupportFieldPlaceholder() {
    Text("Название или SKU")
}

@Composable
private fun SupportMessageLabel() {
    Text("Сообщение")
}

@Composable
private fun SupportMessagePlaceholder() {
    Text("Опишите вопрос")
}

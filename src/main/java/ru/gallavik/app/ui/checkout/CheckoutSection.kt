/*
 * Renders the checkout step where the user chooses pickup or courier delivery and then fills in an
 * address and a comment. Every value lives in MutableState holders owned by the caller, so chip
 * taps and text edits write straight into them and the caller reads the results back; the only
 * state kept here is the scroll position of each chip row. The delivery-type string decides which
 * row of suggestion chips appears and how the address field is labelled. Tapping a delivery-type
 * chip also passes a step key to onTrackStep.
 */
package ru.gallavik.app.ui.checkout

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.SectionHeader
import ru.gallavik.app.ui.theme.rmMuted

/**
 * deliveryTypeState is set only to "pickup" or "delivery" by the chips below. Checks elsewhere
 * test only for "pickup", so any other value is treated as delivery.
 */
@Composable
fun CheckoutSection(
    state: GallaVikUiState,
    addressState: MutableState<String>,
    commentState: MutableState<String>,
    deliveryTypeState: MutableState<String>,
    onTrackStep: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader(
            subtitle = "Получение",
            title = "Самовывоз или доставка"
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Switching type changes only deliveryTypeState and leaves addressState alone. For
            // example, after choosing a saved delivery address and then tapping Самовывоз, the
            // delivery address stays in the field until a pickup chip or an edit replaces it.
            AssistChip(
                onClick = {
                    deliveryTypeState.value = "pickup"
                    onTrackStep("delivery_pickup")
                },
                label = {
                    Text(if (deliveryTypeState.value == "pickup") "✓ Самовывоз" else "Самовывоз")
                }
            )
            AssistChip(
                onClick = {
                    deliveryTypeState.value = "delivery"
                    onTrackStep("delivery_courier")
                },
                label = {
                    Text(if (deliveryTypeState.value == "delivery") "✓ Доставка" else "Доставка")
                }
            )
        }
        // Only "pickup" shows the pickup points. "delivery" or any unrecognised value falls
        // through to the saved-address branch.
        if (deliveryTypeState.value == "pickup") {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Точки самовывоза",
                    color = rmMuted(),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // The pickup points are fixed literals. Tapping one replaces the whole address
                // text and never touches commentState.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    AssistChip(
                        onClick = { addressState.value = "ул. Примерная, 1" },
                        label = { Text("ул. Примерная, 1") }
                    )
                    AssistChip(
                        onClick = { addressState.value = "пр. Тестовый, 10" },
                        label = { Text("пр. Тестовый, 10") }
                    )
                }
            }
        } else {
            // With an empty address list, the delivery branch shows nothing, and the user relies
            // on the free-text field alone.
            if (state.deliveryAddresses.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Сохранённые адреса",
                        color = rmMuted(),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // One chip is created per saved address, in list order, and equal
                        // addresses give repeated chips. Each onClick lambda captures its own
                        // address, so taps copy that entry's line.
                        for (address in state.deliveryAddresses) {
                            AssistChip(
                                onClick = {
                                    addressState.value = address.addressLine
                                    // A saved address only overwrites the comment when it has one
                                    if (address.comment.isNotBlank()) {
                                        commentState.value = address.comment
                                    }
                                },
                                label = { Text(address.addressLine) }
                            )
                        }
                    }
                }
            }
        }
        // A single addressState backs both modes, so the field shows whatever the last chip or
        // keystroke wrote. Only the label follows the delivery type.
        OutlinedTextField(
            value = addressState.value,
            onValueChange = { addressState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(if (deliveryTypeState.value == "pickup") "Точка самовывоза" else "Адрес доставки")
            },
            minLines = 2
        )
        // The comment is also shared across modes. Saved-address chips may overwrite it, while
        // pickup chips and the type chips leave it as typed.
        OutlinedTextField(
            value = commentState.value,
            onValueChange = { commentState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Комментарий") },
            minLines = 2
        )
    }
}

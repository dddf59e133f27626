/*
 * Shows the delivery-address screen as one lazy list. The list holds a back header, then either an
 * empty-state message or a count header with one card per saved address, and ends with the
 * add-address form. DeliveryAddressesScreen keeps the draft text of the form in remembered state
 * and passes it to AddressForm as values plus change callbacks. fieldState turns each pair into a
 * MutableState for DeliveryAddressForm. Saving, choosing the default and deleting are all sent to
 * the caller's callbacks, and the list is drawn again from the next GallaVikUiState.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.gallavik.app.domain.model.DeliveryAddress
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.BadgePill
import ru.gallavik.app.ui.shared.BadgeStyle
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.shared.EmptyStateView
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.shared.SectionHeader
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

@Composable
fun DeliveryAddressesScreen(
    state: GallaVikUiState,
    onBack: () -> Unit,
    onSave: (DeliveryAddress) -> Unit,
    onSelectDefault: (DeliveryAddress) -> Unit,
    onDelete: (DeliveryAddress) -> Unit,
) {
    // The draft text lives at screen level, not inside the form's lazy item, so it is kept when
    // that item scrolls out of view and leaves composition.
    var title by remember { mutableStateOf("") }
    var addressLine by remember { mutableStateOf("") }
    var entrance by remember { mutableStateOf("") }
    var floor by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    // The initial value is read only on first composition. If the screen opens with zero
    // addresses, the form starts open. Later changes to the list never reopen or close it; only
    // AddressForm's callbacks do that.
    var showForm by remember { mutableStateOf(state.deliveryAddresses.isEmpty()) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(rmBackground()),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(RMSpacing.lg),
    ) {
        item {
            AddressesHeader(onBack = onBack)
        }
        if (state.deliveryAddresses.isEmpty()) {
            item {
                EmptyAddressesMessage()
            }
        } else {
            item {
                AddressesCountHeader(state = state)
            }
            // Keying by id keeps each card's identity when an address is deleted or reordered. Ids
            // must be unique, because LazyColumn rejects duplicate keys.
            items(state.deliveryAddresses, key = { it.id }) { address ->
                AddressCard(
                    address = address,
                    onSelectDefault = {
                        onSelectDefault(address)
                    },
                    onDelete = {
                        onDelete(address)
                    },
                )
            }
        }
        // The form item always comes last, after either the empty message or the address cards.
        item {
            AddressForm(
                onSave = onSave,
                title = title,
                onTitleChange = { title = it },
                addressLine = addressLine,
                onAddressLineChange = { addressLine = it },
                entrance = entrance,
                onEntranceChange = { entrance = it },
                floor = floor,
                onFloorChange = { floor = it },
                comment = comment,
                onCommentChange = { comment = it },
                showForm = showForm,
                onShowFormChange = { showForm = it },
            )
        }
    }
}

@Composable
private fun AddressCard(
    address: DeliveryAddress,
    onSelectDefault: () -> Unit,
    onDelete: () -> Unit,
) {
    CardSurface {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        address.title,
                        color = rmInk(),
                        fontWeight = FontWeight.Black,
                        fontSize = 18.sp,
                    )
                    Text(address.addressLine, color = rmMuted())
                    // Blank parts are dropped before joining. With entrance "2" and floor "" the
                    // result is "подъезд 2". With floor "5" as well it becomes "подъезд 2 · этаж
                    // 5". When both are blank the string is empty and the Text below is skipped.
                    val details = listOfNotNull(
                        "подъезд ${address.entrance}".takeIf { address.entrance.isNotBlank() },
                        "этаж ${address.floor}".takeIf { address.floor.isNotBlank() },
                    ).joinToString(" · ")
                    if (details.isNotBlank()) {
                        Text(
                            details,
                            color = rmMuted(),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    if (address.comment.isNotBlank()) {
                        Text(address.comment, color = rmMuted(), fontSize = 12.sp)
                    }
                }
                // Delete fires at once, with no confirmation step in this composable.
                IconButton(onClick = onDelete) {
                    DeleteIcon()
                }
            }
            // A default address shows a check and badge in place of the button, so the current
            // default cannot be chosen again.
            if (address.isDefault) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Rounded.Check, contentDescription = null, tint = rmAccent())
                    BadgePill("Основной", style = BadgeStyle.Light)
                }
            } else {
                TextButton(onClick = onSelectDefault) {
                    MakeDefaultLabel()
                }
            }
        }
    }
}

@Composable
private fun AddressesHeader(onBack: () -> Unit) {
    // BackHeader is shared with other screens; only the title and back callback are supplied here.
    BackHeader(title = "Адреса доставки", onBack = onBack)
}

@Composable
private fun EmptyAddressesMessage() {
    // The icon is passed as the first, positional argument, ahead of the named title and message.
    EmptyStateView(
        { Icon(Icons.Rounded.LocationOn, contentDescription = null, tint = rmAccent()) },
        title = "Адресов пока нет",
        message = "Добавьте адрес, чтобы не вводить его при каждом заказе."
    )
}

@Composable
private fun AddressesCountHeader(state: GallaVikUiState) {
    // The count comes straight from the list size; three saved addresses give "Всего: 3".
    SectionHeader("Сохранённые адреса", subtitle = "Всего: ${state.deliveryAddresses.size}")
}

@Composable
private fun AddressForm(
    onSave: (DeliveryAddress) -> Unit,
    title: String,
    onTitleChange: (String) -> Unit,
    addressLine: String,
    onAddressLineChange: (String) -> Unit,
    entrance: String,
    onEntranceChange: (String) -> Unit,
    floor: String,
    onFloorChange: (String) -> Unit,
    comment: String,
    onCommentChange: (String) -> Unit,
    showForm: Boolean,
    onShowFormChange: (Boolean) -> Unit,
) {
    // The default flag is remembered before the early return below. It therefore keeps its value
    // while the form is hidden and shown again, but unlike the text fields it lives inside the
    // lazy item.
    val isDefault = remember { mutableStateOf(false) }
    // When hidden, only the add button is drawn, and tapping it opens the form.
    if (!showForm) {
        PrimaryButton("Добавить адрес") { onShowFormChange(true) }
        return
    }
    CardSurface {
        // Saving first hands the address to the caller and then hides the form.
        DeliveryAddressForm(
            onSave = {
                onSave(it)
                onShowFormChange(false)
            },
            title = fieldState(title, onTitleChange),
            addressLine = fieldState(addressLine, onAddressLineChange),
            entrance = fieldState(entrance, onEntranceChange),
            floor = fieldState(floor, onFloorChange),
            comment = fieldState(comment, onCommentChange),
            isDefault = isDefault
        )
    }
}

// The caller keeps each field as a plain value with a change callback; DeliveryAddressForm reads
// and writes MutableStates, so each field is passed through this view.
private fun fieldState(text: String, onChange: (String) -> Unit) = object : MutableState<String> {
    // The getter returns the text captured when this object was built, and a write only calls
    // onChange. A read therefore sees the new text only after recomposition builds a fresh object.
    override var value: String
        get() = text
        set(value) = onChange(value)

    override fun component1() = text

    // Returning onChange as the second component lets destructuring, as in val (v, set), work as
    // it does for a real MutableState.
    override fun component2() = onChange
}

@Composable
private fun DeleteIcon() {
    // This icon has a content description, unlike the decorative icons elsewhere on the screen, so
    // the delete button can be announced by accessibility services.
    Icon(Icons.Rounded.Delete, contentDescription = "Удалить", tint = rmMuted())
}

@Composable
private fun MakeDefaultLabel() {
    // This label is drawn inside the TextButton shown only for addresses that are not the default.
    Text("Выбрать основным", color = rmAccent(), fontWeight = FontWeight.Bold)
}

/*
 * A Compose form for entering a new delivery address. The caller owns every field as a
 * MutableState, and each text field and the checkbox write edits straight back into it, so values
 * survive recomposition and the caller can read or prefill them. The save button builds a
 * DeliveryAddress from the trimmed values with a fresh random id, hands it to onSave, then clears
 * the form.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import ru.gallavik.app.domain.model.DeliveryAddress
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.shared.SectionHeader
import ru.gallavik.app.ui.theme.rmInk

@Composable
internal fun DeliveryAddressForm(
    onSave: (DeliveryAddress) -> Unit,
    title: MutableState<String>,
    addressLine: MutableState<String>,
    entrance: MutableState<String>,
    floor: MutableState<String>,
    comment: MutableState<String>,
    isDefault: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Новый адрес", subtitle = "Введи данные и нажми Сохранить")
        OutlinedTextField(title.value, { title.value = it }, label = { Text("Название") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // With minLines and no singleLine, the address can hold line breaks; trimming later
        // removes only leading and trailing whitespace, so inner breaks are kept.
        OutlinedTextField(addressLine.value, { addressLine.value = it }, label = { Text("Адрес: улица, дом, квартира") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(entrance.value, { entrance.value = it }, label = { Text("Подъезд") }, modifier = Modifier.weight(1f), singleLine = true)
            // Floor is free text with no numeric check, and an empty value is allowed.
            OutlinedTextField(floor.value, { floor.value = it }, label = { Text("Этаж") }, modifier = Modifier.weight(1f), singleLine = true)
        }
        OutlinedTextField(comment.value, { comment.value = it }, label = { Text("Комментарий") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(isDefault.value, { isDefault.value = it })
            // A padded Spacer with no size of its own takes 4dp on each side, giving an 8dp gap.
            Spacer(Modifier.padding(horizontal = 4.dp))
            Text("Сделать основным", color = rmInk(), fontWeight = FontWeight.SemiBold)
        }
        // Only the title and the address are required. A title of "  Дом " trims to 3 characters
        // and passes, while an address of "ул 1" has 4 characters and keeps the button disabled.
        val enabled = title.value.trim().length >= 2 && addressLine.value.trim().length >= 5
        // onSave is called before the reset, so it gets the entered values. Each click makes a new
        // UUID, so saving identical data twice yields two distinct ids.
        PrimaryButton(title = "Сохранить адрес", enabled = enabled, onClick = {
            onSave(DeliveryAddress(id = UUID.randomUUID().toString(), title = title.value.trim(), addressLine = addressLine.value.trim(), entrance = entrance.value.trim(), floor = floor.value.trim(), comment = comment.value.trim(), isDefault = isDefault.value))
            title.value = ""; addressLine.value = ""; entrance.value = ""; floor.value = ""; comment.value = ""; isDefault.value = false
        })
    }
}

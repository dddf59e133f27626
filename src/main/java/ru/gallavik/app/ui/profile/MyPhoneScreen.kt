/*
 * Renders a screen where the user picks and saves a phone model. MyPhoneScreen builds a single
 * lazy list: a header, an optional button that saves an auto-detected model, a free-text field
 * with its own save button, a notice, a search field, and then one group per brand from the
 * catalogue, filtered by the search query. Every save path calls onSave with a model string and
 * then onBack, so the caller stores the value and leaves the screen. Local state holds only the
 * typed model and the query. The checkmark in the catalogue follows state.selectedPhoneModel, not
 * the typed text.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.theme.RMRadius
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmCard
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

/**
 * Brand-to-models catalogue. linkedMapOf keeps insertion order, so brands appear on screen in the
 * order written here. Search matches against "brand model", e.g. "Apple iPhone 15", so a brand
 * name alone finds every model of that brand.
 */
private val PHONE_MODEL_GROUPS = linkedMapOf(
    "Apple" to listOf(
        "iPhone 15 Pro Max",
        "iPhone 15 Pro",
        "iPhone 15 Plus",
        "iPhone 15",
        "iPhone 14 Pro Max",
        "iPhone 14 Pro",
        "iPhone 14 Plus",
        "iPhone 14",
        "iPhone 13 Pro Max",
        "iPhone 13 Pro",
        "iPhone 13",
        "iPhone 13 mini",
        "iPhone 12 Pro Max",
        "iPhone 12 Pro",
        "iPhone 12",
        "iPhone 12 mini",
        "iPhone 11",
        "iPhone XR",
        "iPhone SE",
    ),
    "Samsung" to listOf(
        "Samsung Galaxy S24 Ultra",
        "Samsung Galaxy S24+",
        "Samsung Galaxy S24",
        "Samsung Galaxy S23 Ultra",
        "Samsung Galaxy S23+",
        "Samsung Galaxy S23",
        "Samsung Galaxy A55",
        "Samsung Galaxy A54",
        "Samsung Galaxy A35",
        "Samsung Galaxy A34",
        "Samsung Galaxy A25",
        "Samsung Galaxy A15",
        "Samsung Galaxy Z Fold5",
        "Samsung Galaxy Z Flip5",
    ),
    "Xiaomi" to listOf(
        "Xiaomi 14",
        "Xiaomi 13T Pro",
        "Xiaomi 13T",
        "Xiaomi 13",
        "Redmi Note 13 Pro+",
        "Redmi Note 13 Pro",
        "Redmi Note 13",
        "Redmi Note 12 Pro",
        "Redmi Note 12",
        "POCO X6 Pro",
        "POCO X6",
        "POCO F5",
    ),
    "Honor" to listOf(
        "Honor Magic6 Pro",
        "Honor Magic6 Lite",
        "Honor 200 Pro",
        "Honor 200",
        "Honor 100",
        "Honor 90",
        "Honor 90 Lite",
        "Honor X9b",
        "Honor X8b",
        "Honor X7b",
    ),
    "Huawei" to listOf(
        "Huawei Pura 70 Pro",
        "Huawei Pura 70",
        "Huawei P60 Pro",
        "Huawei P60",
        "Huawei Nova 12",
        "Huawei Nova 11",
        "Huawei Mate 60 Pro",
        "Huawei Mate 50 Pro",
    ),
)

@Composable
internal fun MyPhoneScreen(
    state: GallaVikUiState,
    onBack: () -> Unit,
    onSave: (String) -> Unit
) {
    // remember has no keys, so the field is seeded from state.selectedPhoneModel only on first
    // composition. Later changes to state do not overwrite what the user has typed.
    var selectedModel by remember { mutableStateOf(state.selectedPhoneModel) }
    var query by remember { mutableStateOf("") }
    // Rebuilt on every recomposition. It is trimmed, lowercased and has ё folded to е, so both
    // spellings match. Example: " POCO X6 " becomes "poco x6".
    val normalizedQuery = query.trim().lowercase().replace('ё', 'е')

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(rmBackground()),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(RMSpacing.lg)
    ) {
        item { BackHeader(title = "Мой телефон", onBack = onBack) }
        // The auto-save button appears only when the detected model has non-whitespace text. An
        // empty or blank value hides the item entirely.
        if (state.detectedPhoneModel.isNotBlank()) {
            item {
                // onSave runs before onBack, so the value is handed to the caller before
                // navigation leaves this screen.
                RMPrimaryButton(
                    text = "Сохранить определенную автоматически: ${state.detectedPhoneModel}",
                    icon = Icons.Rounded.Check,
                    onClick = {
                        onSave(state.detectedPhoneModel)
                        onBack()
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The text is passed to onSave as typed, with no trimming or emptiness check, so a
                // blank field saves an empty or blank string.
                OutlinedTextField(
                    value = selectedModel,
                    onValueChange = { selectedModel = it },
                    placeholder = { Text("Модель телефона") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                RMPrimaryButton(
                    text = "Сохранить",
                    icon = Icons.Rounded.Check,
                    onClick = {
                        onSave(selectedModel)
                        onBack()
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        item {
            RMNotice(
                text = "Выберите модель вручную. Автоопределение отключено.",
                icon = Icons.Rounded.AutoAwesome
            )
        }
        item {
            RMSearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = "Поиск телефона",
                modifier = Modifier.fillMaxWidth()
            )
        }

        // A brand adds a header and its rows only when at least one model matches. A blank query
        // matches everything. Example: "13 pro" yields "Apple · 2" (13 Pro Max, 13 Pro) and
        // "Xiaomi · 2" (Redmi Note 13 Pro+, 13 Pro). "Xiaomi 13T Pro" is excluded because its text
        // reads "13t pro".
        PHONE_MODEL_GROUPS.forEach { (brand, models) ->
            val matchingModels = models.filter { model ->
                normalizedQuery.isBlank() ||
                    "$brand $model".lowercase().replace('ё', 'е').contains(normalizedQuery)
            }
            if (matchingModels.isNotEmpty()) {
                item {
                    // The header count reflects the filtered list, not the full brand list.
                    Text(
                        text = "$brand · ${matchingModels.size}",
                        color = rmInk(),
                        fontWeight = FontWeight.Black
                    )
                }
                // Prefixing the brand keeps keys unique across groups, since LazyColumn rejects
                // duplicate keys. Tapping a row saves that model and closes the screen
                // immediately, bypassing the text field.
                items(matchingModels, key = { "$brand-$it" }) { model ->
                    ModelRow(
                        model = model,
                        selected = model == state.selectedPhoneModel,
                        onClick = {
                            onSave(model)
                            onBack()
                        }
                    )
                }
            }
        }
    }
}

@Composable
internal fun ModelRow(model: String, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. clip comes before background and clickable so both the fill and
    // the ripple get rounded corners, and padding comes after clickable so the whole padded area
    // responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RMRadius.md))
            .background(if (selected) rmAccent().copy(alpha = 0.14f) else rmCard())
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            imageVector = Icons.Rounded.PhoneIphone,
            contentDescription = null,
            tint = rmAccent()
        )
        // weight(1f) gives the name all the width left after the icons. This keeps the trailing
        // check pinned to the end, while a long name is cut to one line with an ellipsis.
        Text(
            text = model,
            color = rmInk(),
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        if (selected) {
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = "Выбрано",
                tint = rmAccent()
            )
        }
    }
}

@Composable
internal fun BackHeader(title: String, onBack: () -> Unit) {
    // Delegates to TopBar with no subtitle and an empty trailing slot, so callers supply only a
    // title and a back action.
    TopBar(title = title, subtitle = null, onBack = onBack, trailing = {})
}

@Composable
private fun RMPrimaryButton(text: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Filled button on the accent colour with white content. Its icon and label sit in one row,
    // with the label 8dp from the icon.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(RMRadius.md),
        colors = ButtonDefaults.buttonColors(containerColor = rmAccent(), contentColor = Color.White),
    ) {
        Icon(icon, contentDescription = null)
        Text(text, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun RMNotice(text: String, icon: ImageVector) {
    // Informational card in the same rounded, card-coloured style as ModelRow but not clickable.
    // The text is muted to set it apart from selectable rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RMRadius.md))
            .background(rmCard())
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, contentDescription = null, tint = rmAccent())
        Text(text, color = rmMuted(), fontWeight = FontWeight.SemiBold)
    }
}

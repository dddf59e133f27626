/*
 * Renders the checkout step: a contact form, a choice between delivery and pickup, a cart summary
 * and a submit button that passes six entered strings to onSubmit. Cart, order and user data all
 * come from GallaVikUiState. The only local state is the form fields, seeded from the user and the
 * default delivery address and re-seeded when their ids change. A created order is shown before an
 * empty-cart notice, and the form appears only when neither applies. Step tracking reports
 * "contacts" once on entry, "delivery" on each radio click and "submit" just before onSubmit.
 */
package ru.gallavik.app.ui.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.gallavik.app.core.format.formatRubles
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.shared.EmptyStateView
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.shared.SectionHeader
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

/**
 * onSubmit receives, in order: login, phone, email, deliveryType ("delivery" or "pickup"),
 * addressLine and comment, exactly as typed, with no trimming or validation here. onTrackStep
 * defaults to a no-op, so callers without analytics can omit it.
 */
@Composable
fun CheckoutScreen(
    state: GallaVikUiState,
    onBack: () -> Unit,
    onOpenCatalog: () -> Unit,
    onSubmit: (String, String, String, String, String, String) -> Unit,
    onTrackStep: (String) -> Unit = {},
) {
    // Keyed on the user id, so recompositions keep what was typed, but a change of id (for example
    // from null to a signed-in user) discards edits and re-seeds from the profile. A null user or
    // null field gives an empty string.
    var login by remember(state.user?.id) { mutableStateOf(state.user?.login.orEmpty()) }
    var phone by remember(state.user?.id) { mutableStateOf(state.user?.phone.orEmpty()) }
    var email by remember(state.user?.id) { mutableStateOf(state.user?.email.orEmpty()) }
    // Starts on "delivery" only when a default address exists, otherwise on "pickup". These two
    // literals are compared by exact string throughout the screen and sent to onSubmit, so any
    // renaming must change every comparison.
    var deliveryType by remember(state.defaultDeliveryAddress?.id) {
        mutableStateOf(if (state.defaultDeliveryAddress != null) "delivery" else "pickup")
    }
    // Shares the address-id key with deliveryType and comment, so a new default address replaces
    // the typed address, comment and delivery choice together.
    var addressLine by remember(state.defaultDeliveryAddress?.id) {
        mutableStateOf(state.defaultDeliveryAddress?.addressLine.orEmpty())
    }
    var comment by remember(state.defaultDeliveryAddress?.id) {
        mutableStateOf(state.defaultDeliveryAddress?.comment.orEmpty())
    }

    // The Unit key runs this once each time the screen enters composition, not on recomposition,
    // so "contacts" is reported once per visit.
    LaunchedEffect(Unit) {
        onTrackStep("contacts")
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(rmBackground())
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(RMSpacing.lg),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("Оформление", color = rmInk(), fontSize = 34.sp, fontWeight = FontWeight.Black)
                // The status text sits outside the branches below, so it is shown in the success,
                // empty and form states alike.
                Text(state.checkoutStatusText, color = rmMuted(), fontWeight = FontWeight.SemiBold)
            }
        }

        when {
            // Checked first, so once an order exists the success view replaces the form even if
            // the cart has since been emptied. The null check lets the message read displayNumber
            // directly.
            state.createdOrder != null -> {
                EmptyStateView(
                    { Icon(Icons.Filled.CheckCircle, contentDescription = null) },
                    title = "Заказ создан",
                    message = "Номер заказа: ${state.createdOrder.displayNumber}. Мы увидим его в админке и свяжемся с покупателем.",
                    actionTitle = "Вернуться в каталог",
                    onAction = onOpenCatalog,
                )
            }

            // Reached only without a created order. Both notices send the user back through
            // onOpenCatalog.
            state.cartRows.isEmpty() -> {
                EmptyStateView(
                    { Icon(Icons.Filled.ShoppingCart, contentDescription = null) },
                    title = "Корзина пустая",
                    message = "Добавьте товар перед оформлением заказа.",
                    actionTitle = "Открыть каталог",
                    onAction = onOpenCatalog,
                )
            }

            else -> {
                CardSurface {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        SectionHeader("Контакты")
                        OutlinedTextField(
                            value = login,
                            onValueChange = { login = it },
                            label = { Text("Имя") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = phone,
                            onValueChange = { phone = it },
                            label = { Text("Телефон") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text("Email") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                CardSurface {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        SectionHeader("Получение")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Both radio buttons report the same "delivery" step rather than the
                            // chosen type, and clicking an already selected button reports it
                            // again.
                            RadioButton(
                                selected = deliveryType == "delivery",
                                onClick = {
                                    deliveryType = "delivery"
                                    onTrackStep("delivery")
                                },
                            )
                            Text("Доставка", color = rmInk())
                            Spacer(Modifier.width(12.dp))
                            RadioButton(
                                selected = deliveryType == "pickup",
                                onClick = {
                                    deliveryType = "pickup"
                                    onTrackStep("delivery")
                                },
                            )
                            Text("Самовывоз", color = rmInk())
                        }
                        // Hiding the field on pickup does not clear addressLine, so any address
                        // typed earlier is still passed to onSubmit with "pickup".
                        if (deliveryType == "delivery") {
                            OutlinedTextField(
                                value = addressLine,
                                onValueChange = { addressLine = it },
                                label = { Text("Адрес") },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        // Shown for both delivery types, unlike the address field.
                        OutlinedTextField(
                            value = comment,
                            onValueChange = { comment = it },
                            label = { Text("Комментарий") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                CardSurface {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        SectionHeader("Итого", subtitle = "${state.cartCount} шт. в заказе")
                        SummaryRow("Товары", state.cartTotal.formatRubles())
                        // A zero or negative discount hides the row. For example, 150 is shown as
                        // a minus sign followed by the formatted 150.
                        if (state.discountTotal > 0) {
                            SummaryRow("Выгода", "−${state.discountTotal.formatRubles()}")
                        }
                        // Any value other than "pickup" is labelled as delivery.
                        SummaryRow("Получение", if (deliveryType == "pickup") "самовывоз" else "доставка")
                        Row(verticalAlignment = Alignment.Top) {
                            Text("К оплате", color = rmInk(), fontWeight = FontWeight.Black, fontSize = 18.sp)
                            Spacer(Modifier.weight(1f))
                            Text(state.cartTotal.formatRubles(), color = rmInk(), fontWeight = FontWeight.Black, fontSize = 22.sp)
                        }
                    }
                }

                // Disabled while isSubmittingOrder is true, so repeated taps cannot start a second
                // submit until the state clears it. The "submit" step is tracked before onSubmit
                // runs.
                PrimaryButton(
                    title = if (state.isSubmittingOrder) "Создаём заказ..." else "Создать заказ",
                    enabled = !state.isSubmittingOrder,
                    onClick = {
                        onTrackStep("submit")
                        onSubmit(login, phone, email, deliveryType, addressLine, comment)
                    },
                )
            }
        }
    }
}

/**
 * Places the label at the left and the muted bold value at the right, pushed apart by the weighted
 * spacer. Top alignment keeps both texts on the first line when either one wraps.
 */
@Composable
private fun SummaryRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(label, color = rmInk())
        Spacer(Modifier.weight(1f))
        Text(value, color = rmMuted(), fontWeight = FontWeight.Bold)
    }
}

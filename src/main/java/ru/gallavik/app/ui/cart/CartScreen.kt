/*
 * Renders the shopping cart as one lazy scrolling list drawn entirely from GallaVikUiState,
 * passing every user action up through callbacks so the screen keeps no state of its own. The
 * header always comes first; after it the list shows either the empty-state view or a section
 * header, one row per cartRows entry, a totals card and the checkout button. Each cartRows entry
 * pairs a Product with its quantity, and the row callbacks bind that product before calling the
 * shared add/remove handlers. Totals come ready-made from cartTotal and discountTotal in the state
 * and are not recomputed from the rows here.
 */
package ru.gallavik.app.ui.cart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.core.format.formatRubles
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.shared.EmptyStateView
import ru.gallavik.app.ui.shared.PriceLabel
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.shared.ProductImageTile
import ru.gallavik.app.ui.shared.QuantityStepper
import ru.gallavik.app.ui.shared.SectionHeader
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

/**
 * Entry composable; the caller supplies state and decides what each callback does, such as
 * navigation or changing the cart.
 */
@Composable
fun CartScreen(
    state: GallaVikUiState,
    onOpenCatalog: () -> Unit,
    onOpenProduct: (Product) -> Unit,
    onAdd: (Product) -> Unit,
    onRemove: (Product) -> Unit,
    onClear: () -> Unit,
    onCheckout: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(rmBackground()),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(RMSpacing.lg),
    ) {
        item {
            // Clear is disabled whenever cartRows is empty, so it cannot fire on an already empty
            // cart.
            CartHeader(
                cartUnits = state.cartCount,
                savings = state.discountTotal,
                onClear = onClear,
                isClearEnabled = state.cartRows.isNotEmpty(),
            )
        }

        // The empty check uses cartRows rather than cartCount, so the branch follows whether any
        // product rows exist.
        if (state.cartRows.isEmpty()) {
            item { EmptyCart(onOpenCatalog) }
        } else {
            // The count shows total units from cartCount, not the number of rows. Two rows with
            // quantities 3 and 2 show 5.
            item { SectionHeader("Корзина", subtitle = "${state.cartCount} товаров") }
            // Rows are keyed by product id so quantity changes keep item identity
            items(state.cartRows, key = { it.first.id }) { (product, quantity) ->
                CartRow(
                    product = product,
                    quantity = quantity,
                    baseUrl = state.apiBaseUrl,
                    onClick = { onOpenProduct(product) },
                    onAdd = { onAdd(product) },
                    onRemove = { onRemove(product) },
                )
            }
            // The summary and checkout button sit inside the non-empty branch, so checkout cannot
            // be triggered from an empty cart.
            item { SummaryBlock(state) }
            item {
                PrimaryButton(
                    modifier = Modifier.fillMaxWidth(),
                    title = "Оформить",
                    onClick = onCheckout,
                )
            }
        }
    }
}

/**
 * The unit count is always shown, even when it is 0; the savings line appears only when savings is
 * positive.
 */
@Composable
private fun CartHeader(
    cartUnits: Int,
    savings: Int,
    onClear: () -> Unit,
    isClearEnabled: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Корзина", color = rmInk(), fontSize = 34.sp, fontWeight = FontWeight.Black)
            Text("$cartUnits шт.", color = rmMuted(), fontWeight = FontWeight.SemiBold)
            // A savings of 0 or a negative value hides the line instead of showing a zero or odd
            // amount.
            if (savings > 0) {
                Text("Выгода ${formatRubles(savings)}", color = rmMuted(), fontWeight = FontWeight.SemiBold)
            }
        }
        // The button content comes from clearCartLabel, which is declared outside these
        // composables.
        TextButton(onClick = onClear, enabled = isClearEnabled, content = clearCartLabel)
    }
}

@Composable
private fun EmptyCart(onOpenCatalog: () -> Unit) {
    EmptyStateView(
        icon = emptyCartIcon,
        title = "Корзина пуста",
        message = "Добавьте товары из каталога — они появятся здесь.",
        actionTitle = "Открыть каталог",
        onAction = onOpenCatalog,
    )
}

/**
 * Draws one cart line with image, name, price and a stepper; tapping the card opens the product,
 * while the stepper buttons change its quantity.
 */
@Composable
private fun CartRow(
    product: Product,
    quantity: Int,
    baseUrl: String,
    onClick: () -> Unit,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
) {
    CardSurface(modifier = Modifier.clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProductImageTile(product, baseUrl, Modifier.width(82.dp), 82.dp, 20.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(product.name, fontWeight = FontWeight.Black, maxLines = 2, color = rmInk())
                // oldPrice is handed to PriceLabel along with price; how a struck-through old
                // price is drawn is left to that composable.
                PriceLabel(product.price, product.oldPrice, fontSize = 18)
            }
            // Minus maps to onRemove and plus to onAdd; what happens when the quantity reaches
            // zero depends on the handler passed to CartScreen.
            QuantityStepper(value = quantity, onMinus = onRemove, onPlus = onAdd)
        }
    }
}

/**
 * Lists the goods total, an optional savings line when discountTotal is above 0, and a delivery
 * row that shows only text with no amount.
 */
@Composable
private fun SummaryBlock(state: GallaVikUiState) {
    CardSurface {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader("Итого", subtitle = "Проверь перед оформлением")
            SummaryRow("Товары", formatRubles(state.cartTotal))
            if (state.discountTotal > 0) {
                // The minus sign is added here in front of the formatted amount, so discountTotal
                // is expected to be a positive number of rubles.
                SummaryRow("Выгода", "−${formatRubles(state.discountTotal)}")
            }
            SummaryRow("Доставка", "рассчитаем при оформлении")
            Row(verticalAlignment = Alignment.Top) {
                Text("К оплате", fontWeight = FontWeight.Black, fontSize = 20.sp, color = rmInk())
                Spacer(Modifier.weight(1f))
                // The payable figure is cartTotal itself, the same value as the goods row; no
                // delivery charge is added on this screen.
                Text(formatRubles(state.cartTotal), fontSize = 22.sp, fontWeight = FontWeight.Black, color = rmInk())
            }
        }
    }
}

/**
 * Label on the left and value on the right, pushed apart by a weighted spacer that takes up the
 * free width.
 */
@Composable
private fun SummaryRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(label, color = rmInk())
        Spacer(Modifier.weight(1f))
        Text(value, color = rmMuted(), fontWeight = FontWeight.Bold)
    }
}

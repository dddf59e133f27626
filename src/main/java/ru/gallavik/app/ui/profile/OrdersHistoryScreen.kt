/*
 * Renders the order history screen from GallaVikUiState as one lazy list. A header comes first,
 * showing a loading notice or the order count. It is followed either by an empty-state prompt that
 * leads to the catalog or by one card per order. Each card shows the order number, the formatted
 * total and the status, plus an address, receiving method and unit count when present. Navigation
 * stays with the caller through onBack and onOpenCatalog.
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
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.core.format.formatRubles
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.shared.EmptyStateView
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted
import ru.gallavik.app.domain.model.OrderRecord

@Composable
fun OrdersHistoryScreen(
    state: GallaVikUiState,
    onBack: () -> Unit,
    onOpenCatalog: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(rmBackground()),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(RMSpacing.lg),
    ) {
        item {
            OrdersHistoryHeader(state = state, onBack = onBack)
        }

        // This check ignores isLoadingOrders, so while loading with no orders yet the empty state
        // appears under the loading subtitle.
        if (state.orders.isEmpty()) {
            item {
                EmptyOrders(onOpenCatalog = onOpenCatalog)
            }
        } else {
            // Keying by id lets Compose keep each card's state when the list changes; LazyColumn
            // requires these keys to be unique.
            items(state.orders, key = { it.id }) { order ->
                OrderCard(order)
            }
        }
    }
}

@Composable
private fun OrderCard(order: OrderRecord) {
    CardSurface {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all remaining row width, so the total sits at the
                // right edge.
                Text(
                    text = "Заказ ${order.displayNumber}",
                    modifier = Modifier.weight(1f),
                    color = rmInk(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(formatRubles(order.total), color = rmInk(), fontWeight = FontWeight.Black)
            }
            Text("Статус: ${order.status}", color = rmMuted(), fontWeight = FontWeight.SemiBold)
            // A null delivery, a null address or a blank address hides this line entirely.
            order.delivery?.address?.takeIf { it.isNotBlank() }?.let { address ->
                Text("Адрес: $address", color = rmMuted(), fontSize = 12.sp)
            }
            order.delivery?.type?.let { type ->
                val delivery = if (type == "pickup") "самовывоз" else "доставка"
                Text("Получение: $delivery", color = rmMuted(), fontSize = 12.sp)
            }
            if (order.items.isNotEmpty()) {
                // Sums units rather than lines: two items with quantities 2 and 3 give 5.
                val itemCount = order.items.sumOf { it.quantity }
                Text("Позиций: $itemCount", color = rmMuted(), fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun OrdersHistoryHeader(state: GallaVikUiState, onBack: () -> Unit) {
    TopBar(
        title = "История заказов",
        subtitle = if (state.isLoadingOrders) "Загружаем заказы..." else "Заказов: ${state.orders.size}",
        onBack = onBack,
        trailing = {}
    )
}

@Composable
private fun EmptyOrders(onOpenCatalog: () -> Unit) {
    EmptyStateView(
        { Icon(Icons.Rounded.ShoppingBag, contentDescription = null, tint = rmAccent()) },
        title = "Заказов пока нет",
        message = "Оформленные заказы появятся здесь.",
        actionTitle = "Открыть каталог",
        onAction = onOpenCatalog
    )
}

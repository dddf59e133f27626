/*
 * Renders the favorites screen from a GallaVikUiState snapshot: a header with a back button,
 * title, saved-item count and clear action, then either an empty-state prompt or a grid of product
 * cards. The composable keeps no state of its own and passes every user action up through its
 * callback parameters, so the caller decides how favorites, cart and navigation change. The list,
 * the count and the clear button's visibility all come from state.favoriteProducts, so they stay
 * consistent on each recomposition.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.catalog.ProductCard
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.EmptyStateView
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

/** Экран со списком избранных товаров */
@Composable
fun FavoritesScreen(
    state: GallaVikUiState,
    onBack: () -> Unit,
    onOpenCatalog: () -> Unit,
    onOpenProduct: (Product) -> Unit,
    onAddToCart: (Product) -> Unit,
    onToggleFavorite: (Product) -> Unit,
    onClearFavorites: () -> Unit
) {
    // The 18dp horizontal padding on each side narrows the grid below. On a 360dp-wide screen,
    // 324dp remain, which is less than the 358dp that two 172dp columns plus 14dp spacing need, so
    // the grid shows one column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(rmBackground())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Шапка с кнопкой «назад»
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
            }
            // Weight 1f lets the title block fill the space between the back button and the
            // optional clear button, which pushes the clear button to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Избранное",
                    color = rmInk(),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = "${state.favoriteProducts.size} товаров сохранено",
                    color = rmMuted(),
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The clear action appears only when there is something to clear, so an empty list
            // leaves just the back button and title in the header.
            if (state.favoriteProducts.isNotEmpty()) {
                TextButton(onClick = onClearFavorites) {
                    Text("Очистить")
                }
            }
        }

        // An empty list replaces the grid with a prompt whose action opens the catalog, instead of
        // leaving a blank area.
        if (state.favoriteProducts.isEmpty()) {
            // Заглушка, если список пуст
            EmptyStateView(
                { Icon(Icons.Default.FavoriteBorder, contentDescription = null) },
                title = "Пока пусто",
                message = "Нажимай сердечко на товарах в каталоге — они появятся здесь.",
                actionTitle = "Открыть каталог",
                onAction = onOpenCatalog
            )
        } else {
            // Сетка избранных товаров
            LazyVerticalGrid(
                columns = GridCells.Adaptive(172.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Product ids are the item keys, so they must be unique within the list because
                // the lazy grid rejects duplicate keys. The category title comes from the state
                // map and falls back to product.category when the id is absent. isFavorite is
                // fixed to true because every item here comes from the favorites list.
                items(state.favoriteProducts, key = { it.id }) { product ->
                    ProductCard(
                        product = product,
                        categoryTitle = state.categoryTitlesByProductId[product.id] ?: product.category,
                        isFavorite = true,
                        baseUrl = state.apiBaseUrl,
                        onOpen = { onOpenProduct(product) },
                        onAdd = { onAddToCart(product) },
                        onFavorite = { onToggleFavorite(product) }
                    )
                }
            }
        }
    }
}

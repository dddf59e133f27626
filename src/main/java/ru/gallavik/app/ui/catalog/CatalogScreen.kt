/*
 * Draws the catalog as one adaptive lazy grid, built only from GallaVikUiState, with every user
 * action passed back through callbacks. Full-width rows come first: the title and refresh button,
 * the search field, the category and sort chips, an optional error line, and then either a count
 * line or an empty message. The product cards follow, and a show-more button closes the list.
 * Apart from scroll positions the screen keeps no state of its own. Paging shows through
 * renderedProducts against visibleProducts and the canShowMore flag.
 */
package ru.gallavik.app.ui.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.domain.model.SortOption
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.EmptyStateView
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.theme.RMRadius
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

/** Каталог: поиск, категории, сортировка и сетка товаров */
@Composable
fun CatalogScreen(
    state: GallaVikUiState,
    onRefresh: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSelectCategory: (String) -> Unit,
    onSelectSort: (SortOption) -> Unit,
    onShowMore: () -> Unit,
    onProductClick: (Product) -> Unit,
    onAddToCart: (Product) -> Unit,
    onToggleFavorite: (Product) -> Unit,
) {
    // Adaptive fits as many columns of at least 172 dp as the width allows. For example, a 412 dp
    // screen minus 36 dp of horizontal padding leaves 376 dp, and (376 + 14) / (172 + 14) rounds
    // down to 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(172.dp),
        modifier = Modifier
            .fillMaxSize()
            .background(rmBackground()),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // maxLineSpan makes each header item take the whole row, whatever column count Adaptive
        // picked.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Каталог", color = rmInk(), fontSize = 30.sp, fontWeight = FontWeight.Black)
                    // During a catalog load the subtitle shows the loading text in place of
                    // statusText.
                    Text(
                        text = if (state.isLoadingCatalog) "Загружаем каталог..." else state.statusText,
                        color = rmMuted(),
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Refresh is disabled while the catalog loads, so onRefresh cannot be fired again
                // before the load ends.
                TextButton(onClick = onRefresh, enabled = !state.isLoadingCatalog) {
                    Icon(Icons.Rounded.Refresh, contentDescription = null, tint = rmAccent())
                    Text("Обновить", color = rmAccent(), fontWeight = FontWeight.Bold)
                }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The field shows state.query and only reports edits, so typed text appears once the
            // caller writes it back into the state.
            OutlinedTextField(
                value = state.query,
                onValueChange = onSearchChange,
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                placeholder = { Text("Название, артикул или модель") },
                singleLine = true,
                shape = RoundedCornerShape(RMRadius.md)
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(RMSpacing.xs)) {
                // Each chip row scrolls sideways on its own remembered scroll state, so long lists
                // stay on one line instead of wrapping.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A category chip is selected when its id equals selectedCategory, and a click
                    // reports the id, not the title.
                    state.categories.forEach { category ->
                        FilterChip(
                            selected = state.selectedCategory == category.id,
                            onClick = { onSelectCategory(category.id) },
                            label = { Text(category.title) }
                        )
                    }
                }
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Sort chips cover every SortOption entry in declaration order, and only the
                    // entry equal to sortOption is marked.
                    SortOption.entries.forEach { option ->
                        FilterChip(
                            selected = state.sortOption == option,
                            onClick = { onSelectSort(option) },
                            label = { Text(option.title) }
                        )
                    }
                }
            }
        }
        // Copying errorText into a local val lets the isNullOrBlank check narrow it to non-null
        // inside the item lambda.
        val error = state.errorText
        if (!error.isNullOrBlank()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(error, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
            }
        }
        // When no products are rendered, the empty message waits until loading ends, so a first
        // load shows only the header rows.
        if (state.renderedProducts.isEmpty()) {
            if (!state.isLoadingCatalog) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyStateView(
                        { Icon(Icons.Rounded.Search, contentDescription = null, tint = rmAccent()) },
                        title = "Ничего не нашлось",
                        message = "Попробуйте другой запрос, категорию или обновите каталог."
                    )
                }
            }
        } else {
            // The count compares rendered cards with all matching products. For example, 20 cards
            // out of 57 matches reads "Показано 20 из 57".
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    text = "Показано ${state.renderedProducts.size} из ${state.visibleProducts.size}",
                    color = rmMuted(),
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The card's category text comes from categoryTitlesByProductId, falling back to the
            // product's raw category value when its id has no entry.
            items(state.renderedProducts) { product ->
                ProductCard(
                    product = product,
                    categoryTitle = state.categoryTitlesByProductId[product.id] ?: product.category,
                    isFavorite = product.id in state.favorites,
                    baseUrl = state.apiBaseUrl,
                    onOpen = { onProductClick(product) },
                    onAdd = { onAddToCart(product) },
                    onFavorite = { onToggleFavorite(product) }
                )
            }
        }
        // The show-more button follows the cards, or the empty message, whenever canShowMore is
        // set, whatever the loading flag says.
        if (state.canShowMore) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                PrimaryButton(title = "Показать ещё", onClick = onShowMore)
            }
        }
    }
}

/*
 * Renders the detail page for one product in Jetpack Compose. It reads cart, favorites, base URL
 * and category titles from the shared GallaVikUiState but never changes it, and every user action
 * goes out through the callbacks passed in. A Scaffold pins a bottom bar with the price and an
 * add-to-cart button, while the body scrolls vertically through the header, image, badge and price
 * block, an optional compatibility list, delivery info and an optional horizontal strip of related
 * products. Taps on related cards reuse the same callbacks with the related product instead of the
 * main one, so the caller decides what opening one does.
 */
package ru.gallavik.app.ui.product

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.domain.model.deliveryEstimate
import ru.gallavik.app.ui.catalog.ProductCard
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.BadgePill
import ru.gallavik.app.ui.shared.BadgeStyle
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.shared.PriceLabel
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.shared.ProductImageTile
import ru.gallavik.app.ui.shared.SectionHeader
import ru.gallavik.app.ui.shared.TrustMini
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

/**
 * Holds no state of its own: product, state and related are drawn as given, so the screen changes
 * only when the caller recomposes it with new values.
 */
@Composable
fun ProductDetailScreen(
    product: Product,
    state: GallaVikUiState,
    related: List<Product>,
    onBack: () -> Unit,
    onAddToCart: (Product) -> Unit,
    onToggleFavorite: (Product) -> Unit,
    onOpenProduct: (Product) -> Unit
) {
    Scaffold(
        bottomBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(rmBackground())
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Weight 1f against the button's 1.2f splits the width left after the 12 dp gap
                // about 1:1.2; for example, 100 dp free gives the price column about 45 dp and the
                // button about 55 dp.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Итого", color = rmMuted(), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    PriceLabel(product.price, product.oldPrice, fontSize = 22)
                }
                // The title switches once the product id has any entry in state.cart. A missing
                // key yields null and the first-time label, while an existing entry shows the
                // other label. Both labels call onAddToCart with the same product.
                PrimaryButton(
                    title = if (state.cart[product.id] == null) "В корзину" else "Добавить ещё",
                    modifier = Modifier.weight(1.2f),
                    onClick = { onAddToCart(product) }
                )
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(rmBackground())
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(RMSpacing.lg)
        ) {
            Row {
                // Icons here and below pass a null content description, so accessibility services
                // treat them as decorative.
                IconButton(onClick = onBack) { Icon(Icons.Default.KeyboardArrowLeft, null) }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { onToggleFavorite(product) }) {
                    // Read inside the button content, so the filled, accent-tinted heart shows
                    // only while favorites contains this id. The icon flips only after the caller
                    // updates state in response to onToggleFavorite.
                    val inFav = state.favorites.contains(product.id)
                    Icon(
                        if (inFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        null,
                        tint = if (inFav) rmAccent() else rmInk()
                    )
                }
            }

            ProductImageTile(
                product = product,
                baseUrl = state.apiBaseUrl,
                height = 320.dp,
                cornerRadius = 36.dp
            )

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // product.badge wins whenever it is non-null, even for an unavailable product.
                // Otherwise an available product shows its stock count, so stock 5 puts 5 in the
                // in-stock text, and an unavailable one gets the to-order label.
                BadgePill(product.badge ?: if (product.isAvailable) "В наличии ${product.stock} шт." else "Под заказ", style = BadgeStyle.Dark)
                Text(product.name, color = rmInk(), fontSize = 34.sp, lineHeight = 38.sp, fontWeight = FontWeight.Black)
                // Blank descriptions, including whitespace-only ones, are skipped, so no empty
                // text block takes a slot in the 12 dp spacing.
                if (product.description.isNotBlank()) {
                    Text(product.description, color = rmMuted(), fontSize = 16.sp)
                }
                // Uses the same PriceLabel as the bottom bar at a larger size, so price and old
                // price appear twice on screen.
                PriceLabel(product.price, product.oldPrice, fontSize = 30)

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    TrustMini("Забрать сегодня") { Icon(Icons.Default.LocalShipping, null, tint = rmAccent()) }
                    TrustMini("Оплата при получении") { Icon(Icons.Default.CheckCircle, null, tint = rmAccent()) }
                }
            }

            // The whole card, header included, is left out when the list is empty. Each entry
            // becomes one row with a 16 dp check icon shifted down 2 dp beside the text.
            if (product.compatibility.isNotEmpty()) {
                CardSurface {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        SectionHeader("Совместимость", subtitle = "Ключевые параметры из backend. Если что-то спорно, лучше уточнить у продавца.")
                        product.compatibility.forEach { item ->
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                Box(
                                    Modifier.padding(top = 2.dp)
                                ) { Icon(Icons.Default.CheckCircle, null, tint = rmAccent(), modifier = Modifier.size(16.dp)) }
                                Text(item, color = rmInk(), fontSize = 15.sp)
                            }
                        }
                    }
                }
            }

            CardSurface {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        Icon(Icons.Default.LocalShipping, null, tint = rmAccent())
                        Text("Доставка и самовывоз", color = rmInk(), fontWeight = FontWeight.Black)
                    }
                    // deliveryEstimate is an extension from the domain model read as a property,
                    // so this line's text comes from the product, not from this screen.
                    Text(product.deliveryEstimate, color = rmInk(), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // This hint is fixed text shown for every product, unlike the estimate above
                    // it.
                    Text("Можно забрать сегодня или оплатить при получении из корзины.", color = rmMuted(), fontSize = 14.sp)
                }
            }

            // Shown only when related has items. The row scrolls horizontally with its own
            // remembered scroll state, separate from the page's vertical one, and every card is
            // fixed at 210 dp wide.
            if (related.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader("С этим товаром берут", subtitle = "Похожие позиции и комплектующие")
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        related.forEach { candidate ->
                            ProductCard(
                                product = candidate,
                                categoryTitle = state.categoryTitlesByProductId[candidate.id] ?: candidate.category,
                                isFavorite = state.favorites.contains(candidate.id),
                                baseUrl = state.apiBaseUrl,
                                modifier = Modifier.width(210.dp),
                                onOpen = { onOpenProduct(candidate) },
                                onAdd = { onAddToCart(candidate) },
                                onFavorite = { onToggleFavorite(candidate) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out an accent-tinted icon beside a bold title over a muted subtitle, taking the icon as an
 * ImageVector rather than as a composable lambda like the TrustMini calls above.
 */
@Composable
private fun BenefitRow(title: String, subtitle: String, icon: ImageVector) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Icon(icon, null, tint = rmAccent())
        Column {
            Text(title, color = rmInk(), fontWeight = FontWeight.Black)
            Text(subtitle, color = rmMuted())
        }
    }
}

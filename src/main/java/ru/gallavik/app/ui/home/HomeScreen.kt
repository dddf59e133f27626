/*
 * Builds the shop's home screen as one vertically scrolling lazy list of fixed sections: a brand
 * header, a hero card, quick-entry tiles, trust badges, a video card, story bubbles, several
 * horizontal product rails and a support card. HomeScreen reads everything it shows from a single
 * GallaVikUiState and hands its callbacks down unchanged, and no section keeps state beyond its
 * own scroll position. Taps leave the screen only through those callbacks, so navigation, cart and
 * favorite changes happen in the caller, which must supply a new state for the rails to show them.
 * The first three rails fall back to heroProducts when their own list is empty, while the iPhone
 * and gift rails are left out instead.
 */
package ru.gallavik.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CarRental
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material.icons.rounded.Watch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.catalog.ProductCard
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.BadgePill
import ru.gallavik.app.ui.shared.BadgeStyle
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.shared.SectionHeader
import ru.gallavik.app.ui.theme.RMRadius
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmCard
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

/**
 * Stateless entry point. Every shown value comes from state, and each callback is only forwarded
 * to the sections that need it. onOpenStory receives fixed string keys chosen by the tiles and
 * bubbles below, never text built from state.
 */
@Composable
fun HomeScreen(
    state: GallaVikUiState,
    onOpenCatalog: () -> Unit,
    onOpenVideo: () -> Unit,
    onOpenProduct: (Product) -> Unit,
    onAddToCart: (Product) -> Unit,
    onToggleFavorite: (Product) -> Unit,
    onOpenStory: (String) -> Unit,
    onOpenSupport: () -> Unit,
) {
    // One lazy item per section, with no explicit keys: ten items always, plus up to two optional
    // rails, so the count is between 10 and 12. The 18dp horizontal content padding applies to
    // every item, so the horizontal rails scroll inside that inset.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(rmBackground()),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(RMSpacing.lg),
    ) {
        item { BrandHeader() }
        // The status text is shown verbatim in the lower right of the card, and tapping anywhere
        // on the card opens the catalog.
        item { HeroCard(statusText = state.statusText, onOpenCatalog = onOpenCatalog) }
        item { QuickActions(onOpenStory = onOpenStory) }
        item { TrustStrip() }
        item { VideoStrip(onOpenVideo) }
        item { StoriesRow(onOpenStory = onOpenStory) }
        // ifEmpty swaps in heroProducts only when hitProducts is empty. For example, hitProducts =
        // [] and three hero products gives a rail of those three; if both lists are empty, the
        // rail shows its header over an empty row.
        item {
            ProductRail(
                title = "Хиты в наличии",
                subtitle = "То, что чаще всего берут сегодня",
                products = state.hitProducts.ifEmpty { state.heroProducts },
                state = state,
                onOpenCatalog = onOpenCatalog,
                onOpenProduct = onOpenProduct,
                onAddToCart = onAddToCart,
                onToggleFavorite = onToggleFavorite,
            )
        }
        // Same fallback as the hits rail. If both hitProducts and newProducts are empty, these two
        // rails show the same heroProducts cards.
        item {
            ProductRail(
                title = "Новинки и свежие находки",
                subtitle = "Свежие позиции и полезные аксессуары",
                products = state.newProducts.ifEmpty { state.heroProducts },
                state = state,
                onOpenCatalog = onOpenCatalog,
                onOpenProduct = onOpenProduct,
                onAddToCart = onAddToCart,
                onToggleFavorite = onToggleFavorite,
            )
        }
        // Third rail with the same heroProducts fallback, so up to three rails can repeat the hero
        // list.
        item {
            ProductRail(
                title = "До 1000 ₽ и скидки",
                subtitle = "Быстрые покупки без долгих раздумий",
                products = state.dealProducts.ifEmpty { state.heroProducts },
                state = state,
                onOpenCatalog = onOpenCatalog,
                onOpenProduct = onOpenProduct,
                onAddToCart = onAddToCart,
                onToggleFavorite = onToggleFavorite,
            )
        }
        // No fallback here: the item is added only when the list has products, so an empty list
        // removes the whole section, header included.
        if (state.iphoneProducts.isNotEmpty()) {
            item {
                ProductRail(
                    title = "Для iPhone",
                    subtitle = "Чехлы, кабели и аксессуары",
                    products = state.iphoneProducts,
                    state = state,
                    onOpenCatalog = onOpenCatalog,
                    onOpenProduct = onOpenProduct,
                    onAddToCart = onAddToCart,
                    onToggleFavorite = onToggleFavorite,
                )
            }
        }
        // Added only when giftProducts is non-empty, like the iPhone rail above.
        if (state.giftProducts.isNotEmpty()) {
            item {
                ProductRail(
                    title = "В подарок до 2000 ₽",
                    subtitle = "Когда нужно быстро и красиво",
                    products = state.giftProducts,
                    state = state,
                    onOpenCatalog = onOpenCatalog,
                    onOpenProduct = onOpenProduct,
                    onAddToCart = onAddToCart,
                    onToggleFavorite = onToggleFavorite,
                )
            }
        }
        // Always the last item, whatever optional rails were added.
        item { SupportCard(onOpenSupport) }
    }
}

/**
 * Static two-line title block with no inputs. The negative letter spacing tightens the 42sp
 * heading.
 */
@Composable
private fun BrandHeader() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "Городская Лавка",
            color = rmInk(),
            fontSize = 42.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = (-1.3).sp,
        )
        Text(
            text = "Аксессуары, электроника и авто-товары в Сургуте",
            color = rmMuted(),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Fixed-height 320dp banner. SpaceBetween pins the badge row to the top and the text block to the
 * bottom. clip comes before background so the gradient follows the rounded corners. clickable
 * comes before padding so the 24dp padding is part of the tap area. With no start or end given,
 * linearGradient runs corner to corner from black to the accent color at 44% alpha.
 */
@Composable
internal fun HeroCard(statusText: String, onOpenCatalog: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .clip(RoundedCornerShape(RMRadius.xl))
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color.Black,
                        Color(0xFF211C2E),
                        rmAccent().copy(alpha = 0.44f),
                    ),
                ),
            )
            .clickable(onClick = onOpenCatalog)
            .padding(24.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BadgePill(title = "самовывоз сегодня", style = BadgeStyle.Accent)
            Spacer(Modifier.weight(1f))
            Icon(
                Icons.Rounded.Bolt,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = rmAccent(),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // At most three 44sp lines, 132sp in all, and anything longer ends in an ellipsis, so
            // the headline cannot push the fixed-height card's content out of place.
            Text(
                text = "Выбери сейчас, забери сегодня.",
                color = Color.White,
                fontSize = 42.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 44.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "Аксессуары, электроника и авто-товары в наличии по Сургуту.",
                color = Color.White.copy(alpha = 0.78f),
                fontWeight = FontWeight.Medium,
            )
            // The "Купить сейчас" label is only styled like a button. It has no click handler of
            // its own, so a tap on it reaches the card's onOpenCatalog. The weighted Spacer pushes
            // the status text to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Купить сейчас",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(rmAccent())
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = statusText,
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * FlowRow wraps the six tiles onto new lines as width runs out. Each tile measures 132dp, because
 * width(104) is applied inside the 14dp padding. On a 360dp screen the list leaves 324dp, which
 * fits two tiles plus one 10dp gap (274dp), so the tiles form three rows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QuickActions(onOpenStory: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(title = "Быстрый вход", subtitle = "Популярные сценарии покупки")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The keys are plain strings, and several are shared with StoriesRow. For example,
            // "phone-cases" is sent by both this tile and the "iPhone" bubble.
            QuickAction("Чехлы", Icons.Rounded.PhoneIphone) { onOpenStory("phone-cases") }
            QuickAction("Стёкла", Icons.Rounded.Shield) { onOpenStory("protective-glass") }
            QuickAction("Зарядки", Icons.Rounded.Bolt) { onOpenStory("chargers") }
            QuickAction("Авто", Icons.Rounded.CarRental) { onOpenStory("auto") }
            QuickAction("Часы", Icons.Rounded.Watch) { onOpenStory("smart-watch") }
            QuickAction("Скидки", Icons.Rounded.AutoAwesome) { onOpenStory("special") }
        }
    }
}

/**
 * Single tap tile. The clip, background and clickable all sit outside the padding, so the whole
 * rounded card reacts to taps.
 */
@Composable
private fun QuickAction(title: String, icon: ImageVector, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(RMRadius.md))
            .background(rmCard())
            .clickable(onClick = onClick)
            .padding(14.dp)
            .width(104.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, tint = rmAccent())
        Text(title, color = rmInk(), fontWeight = FontWeight.Black)
    }
}

/**
 * Three pills with weight 1f share the row equally after the two 10dp gaps. On 324dp that is (324
 * − 20) / 3 ≈ 101dp each. Top alignment keeps pills of different text heights lined up at their
 * tops.
 */
@Composable
private fun TrustStrip() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TrustPill(
            title = "Сегодня",
            subtitle = "самовывоз",
            icon = Icons.Rounded.LocalShipping,
            modifier = Modifier.weight(1f),
        )
        TrustPill(
            title = "Оплата",
            subtitle = "при получении",
            icon = Icons.Rounded.CreditCard,
            modifier = Modifier.weight(1f),
        )
        TrustPill(
            title = "Поможем",
            subtitle = "подобрать",
            icon = Icons.Rounded.SupportAgent,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * The caller's modifier, which carries the row weight, is applied first. The clip, background and
 * padding are chained after it, so the weighted width includes the padding.
 */
@Composable
private fun TrustPill(title: String, subtitle: String, icon: ImageVector, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(RMRadius.md))
            .background(rmCard())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, contentDescription = null, tint = rmAccent())
        Text(title, color = rmInk(), fontSize = 14.sp, fontWeight = FontWeight.Black)
        Text(subtitle, color = rmMuted(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The tap handler is passed to CardSurface as its modifier. The text column's weight 1f takes
 * whatever width is left after the 72dp play circle and the 12dp gap.
 */
@Composable
internal fun VideoStrip(onOpenVideo: () -> Unit) {
    CardSurface(modifier = Modifier.clickable(onClick = onOpenVideo)) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.PlayArrow,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(38.dp),
                )
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BadgePill("видеоосмотр", style = BadgeStyle.Accent)
                Text("Живое видео товара", fontWeight = FontWeight.Black, fontSize = 20.sp)
                Text(
                    "Покажем товар на видео перед покупкой.",
                    color = rmMuted(),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Six 74dp bubbles with five 14dp gaps need 514dp, so the row scrolls sideways.
 * rememberScrollState keeps that offset across recompositions.
 */
@Composable
internal fun StoriesRow(onOpenStory: (String) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StoryBubble("Акции", Icons.Rounded.AutoAwesome) { onOpenStory("special") }
        StoryBubble("Зарядки", Icons.Rounded.Bolt) { onOpenStory("chargers") }
        StoryBubble("iPhone", Icons.Rounded.PhoneIphone) { onOpenStory("phone-cases") }
        StoryBubble("Авто", Icons.Rounded.CarRental) { onOpenStory("auto") }
        StoryBubble("Аудио", Icons.Rounded.PlayCircle) { onOpenStory("audio") }
        StoryBubble("Часы", Icons.Rounded.Watch) { onOpenStory("smart-watch") }
    }
}

/**
 * clickable is applied before width, so the tap area is the full 74dp column, covering both the
 * 62dp white circle and the label under it.
 */
@Composable
private fun StoryBubble(title: String, icon: ImageVector, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .width(74.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(62.dp)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = rmAccent())
        }
        Text(title, color = rmInk(), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Generic horizontal rail used by every product section. The header's "Все" action calls
 * onOpenCatalog, which takes no argument, so it does not pass along which rail was tapped. Each
 * card looks up its category title in categoryTitlesByProductId by product id and uses
 * product.category when the id is missing. isFavorite is true only if the id is in
 * state.favorites. Each rail remembers its own scroll offset.
 */
@Composable
internal fun ProductRail(
    title: String,
    subtitle: String,
    products: List<Product>,
    state: GallaVikUiState,
    onOpenCatalog: () -> Unit,
    onOpenProduct: (Product) -> Unit,
    onAddToCart: (Product) -> Unit,
    onToggleFavorite: (Product) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(title = title, subtitle = subtitle, actionTitle = "Все", onAction = onOpenCatalog)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the first ten products are drawn. A list of 25 shows 10 cards, 10 × 210 + 9 ×
            // 14 = 2226dp wide. Each lambda captures its own product, so the callbacks receive the
            // card that was tapped.
            products.take(10).forEach { product ->
                ProductCard(
                    product = product,
                    categoryTitle = state.categoryTitlesByProductId[product.id] ?: product.category,
                    isFavorite = product.id in state.favorites,
                    baseUrl = state.apiBaseUrl,
                    modifier = Modifier.width(210.dp),
                    onOpen = { onOpenProduct(product) },
                    onAdd = { onAddToCart(product) },
                    onFavorite = { onToggleFavorite(product) },
                )
            }
        }
    }
}

/**
 * The card and the "Связаться" button both call onOpenSupport, so either tap leads to the same
 * place.
 */
@Composable
internal fun SupportCard(onOpenSupport: () -> Unit) {
    CardSurface(Modifier.clickable(onClick = onOpenSupport)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BadgePill("поддержка", style = BadgeStyle.Light)
            Text("Нужна помощь с подбором?", color = rmInk(), fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text("Подскажем совместимость, наличие и лучший комплект под ваш телефон.", color = rmMuted())
            PrimaryButton("Связаться", onClick = { onOpenSupport() })
        }
    }
}

/*
 * Renders a catalog card for one product. The card has an image tile with an optional badge and a
 * favourite toggle laid over it, a category pill with rating and stock, a name of at most two
 * lines, and a price row with an add button. The composable keeps no state of its own. Favourite
 * status arrives as a parameter and each tap goes back through a callback, so the heart icon
 * changes only when the caller passes a new isFavorite.
 */
package ru.gallavik.app.ui.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.shared.BadgePill
import ru.gallavik.app.ui.shared.BadgeStyle
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.shared.PriceLabel
import ru.gallavik.app.ui.shared.ProductImageTile
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

/**
 * baseUrl is used only to pass on to ProductImageTile. onOpen is attached to the whole card
 * surface, while the favourite and add buttons have their own click handlers inside it.
 */
@Composable
fun ProductCard(
    product: Product,
    categoryTitle: String,
    isFavorite: Boolean,
    baseUrl: String,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
    onAdd: () -> Unit,
    onFavorite: () -> Unit
) {
    CardSurface(modifier = modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Box draws its children in order, so the badge and the heart button are drawn on top
            // of the image tile. The badge sits at the default top-start corner and the heart is
            // aligned to top-end.
            Box(contentAlignment = Alignment.TopStart) {
                ProductImageTile(product = product, baseUrl = baseUrl)
                val badge = product.badge
                // A null, empty or whitespace-only badge shows no pill, so the tile is left bare.
                if (!badge.isNullOrBlank()) {
                    BadgePill(badge, Modifier.padding(12.dp), BadgeStyle.Dark)
                }
                // The padding comes before size, clip and background, so there is a 10dp margin
                // around a 38dp circle. The circle's translucent white fill keeps the icon
                // readable over the image.
                IconButton(
                    onClick = onFavorite,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp)
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.78f))
                ) {
                    Icon(
                        if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        contentDescription = "Избранное",
                        tint = if (isFavorite) rmAccent() else rmInk()
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                BadgePill(categoryTitle, Modifier.widthIn(max = 142.dp), BadgeStyle.Light)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The rating is formatted to one decimal, so 4.56 shows as 4.6. String.format
                    // uses the default locale, so a Russian locale would show 4,6.
                    Text("★ %.1f".format(product.rating), color = rmMuted(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text("·", color = rmMuted(), fontSize = 12.sp)
                    // A positive stock shows the count, for example 3 gives "3 шт.". Zero or a
                    // negative value shows the fallback label instead.
                    Text(if (product.stock > 0) "${product.stock} шт." else "под заказ", color = rmMuted(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Text(product.name, color = rmInk(), fontWeight = FontWeight.Black, fontSize = 17.sp, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the price take the remaining width of the row, which keeps the
                // add button at the end.
                PriceLabel(product.price, product.oldPrice, Modifier.weight(1f), 19)
                IconButton(
                    onClick = onAdd,
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(rmAccent())
                ) { Icon(Icons.Rounded.Add, contentDescription = "В корзину", tint = Color.White) }
            }
        }
    }
}

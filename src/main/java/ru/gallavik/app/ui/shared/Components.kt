/*
 * Shared Compose building blocks used across the app's screens: buttons, badges, section headers,
 * empty states, a quantity stepper, a product image tile, a price label, a card surface and a
 * small trust chip. Every function here holds no state of its own; it draws from its parameters
 * and the theme colour functions, and reports taps only through the lambdas it is given.
 * SectionHeader and EmptyStateView show their action only when both a non-blank title and a
 * callback are passed. EmptyStateView reuses PrimaryButton for that action, and ProductImageTile
 * turns a relative image path into a full URL before handing it to Coil's AsyncImage.
 */
package ru.gallavik.app.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.gallavik.app.core.format.formatRubles
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.theme.RMRadius
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmCard
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmLine
import ru.gallavik.app.ui.theme.rmMuted
import ru.gallavik.app.ui.theme.rmProductImageBackground
import ru.gallavik.app.ui.theme.rmSoftBlue
import ru.gallavik.app.ui.theme.rmSoftLavender

@Composable
fun PrimaryButton(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // fillMaxWidth is chained after the caller's modifier, so the button fills whatever width the
    // caller's own constraints leave. Only the enabled colours are overridden, so a disabled
    // button falls back to the ButtonDefaults disabled colours.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(RMRadius.md),
        colors = ButtonDefaults.buttonColors(
            containerColor = rmAccent(),
            contentColor = Color.White
        ),
        contentPadding = ButtonDefaults.ContentPadding
    ) {
        // This 8dp vertical padding is added on top of the default content padding, which makes
        // the button taller than a stock Material button.
        Text(
            text = title,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(vertical = 8.dp)
        )
    }
}

@Composable
fun BadgePill(
    title: String,
    modifier: Modifier = Modifier,
    style: BadgeStyle = BadgeStyle.Accent
) {
    // The pair holds (background, text colour) for each style; for example, Dark draws the theme's
    // background colour as text on an ink fill.
    val colors = when (style) {
        BadgeStyle.Accent -> rmAccent() to Color.White
        BadgeStyle.Dark -> rmInk() to MaterialTheme.colorScheme.background
        BadgeStyle.Light -> rmSoftBlue() to rmInk()
    }

    // Clip comes before background so the fill is round, and padding comes after background so the
    // colour also covers the padding. The title is uppercased and kept to one line with an
    // ellipsis, so a long badge is cut short instead of wrapping.
    Text(
        text = title.uppercase(),
        modifier = modifier
            .clip(CircleShape)
            .background(colors.first)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        color = colors.second,
        fontWeight = FontWeight.Black,
        fontSize = 11.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actionTitle: String? = null,
    onAction: (() -> Unit)? = null
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom
    ) {
        // weight(1f) gives the text column all the width left over after the action button, which
        // pushes the button to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = title,
                color = rmInk(),
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )
            // A null or blank subtitle is skipped entirely, so no empty Text or extra 4dp gap is
            // added under the title.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = rmMuted(),
                    fontWeight = FontWeight.Medium
                )
            }
        }
        // Both a non-blank title and a callback are required; with only one of them, no button is
        // shown.
        if (!actionTitle.isNullOrBlank() && onAction != null) {
            TextButton(onClick = onAction) {
                Text(
                    text = actionTitle,
                    color = rmAccent(),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
fun EmptyStateView(
    icon: @Composable () -> Unit,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionTitle: String? = null,
    onAction: (() -> Unit)? = null
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RMRadius.lg))
            .background(rmCard())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // This is an 84dp lavender square that frames the caller's icon slot; the icon's own size
        // and tint are left to the caller.
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(RoundedCornerShape(RMRadius.lg))
                .background(rmSoftLavender()),
            contentAlignment = Alignment.Center
        ) {
            icon()
        }
        Text(
            text = title,
            color = rmInk(),
            fontSize = 22.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            text = message,
            color = rmMuted(),
            textAlign = TextAlign.Center
        )
        // The same rule as SectionHeader applies here, and PrimaryButton stretches to the full
        // width of the card column.
        if (!actionTitle.isNullOrBlank() && onAction != null) {
            PrimaryButton(title = actionTitle, onClick = onAction)
        }
    }
}

@Composable
fun QuantityStepper(
    value: Int,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The stepper keeps no count and sets no limits: value is shown exactly as passed, and
    // onMinus/onPlus only report taps, so the caller must update and bound the quantity.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onMinus,
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(rmSoftBlue())
        ) {
            Icon(Icons.Rounded.Remove, contentDescription = null, modifier = Modifier.size(15.dp))
        }
        Text(
            text = value.toString(),
            color = rmInk(),
            fontWeight = FontWeight.Black
        )
        IconButton(
            onClick = onPlus,
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(rmAccent())
        ) {
            Icon(Icons.Rounded.Add, contentDescription = null, tint = Color.White, modifier = Modifier.size(15.dp))
        }
    }
}

@Composable
fun ProductImageTile(
    product: Product,
    baseUrl: String,
    modifier: Modifier = Modifier,
    height: Dp = 118.dp,
    cornerRadius: Dp = 24.dp
) {
    val imagePath = product.imageUrl
    // Relative image paths are joined onto the base URL
    val finalUrl = imagePath?.let {
        if (it.startsWith("http")) it else "${baseUrl.trimEnd('/')}/${it.trimStart('/')}"
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(cornerRadius))
            .background(rmProductImageBackground()),
        contentAlignment = Alignment.Center
    ) {
        // A null or blank URL falls back to a faint placeholder icon, so the tile keeps its size
        // and background even without an image.
        if (!finalUrl.isNullOrBlank()) {
            AsyncImage(
                model = finalUrl,
                contentDescription = product.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
                    .padding(if (height > 220.dp) 10.dp else 8.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Icon(
                imageVector = Icons.Rounded.Inventory2,
                contentDescription = null,
                tint = rmInk().copy(alpha = 0.22f),
                modifier = Modifier.size(if (height > 220.dp) 76.dp else 46.dp)
            )
        }
    }
}
@Composable
fun PriceLabel(
    price: Int,
    oldPrice: Int?,
    modifier: Modifier = Modifier,
    fontSize: Int = 20
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // fontSize is a plain Int that is turned into sp here; the current price is always shown,
        // on a single line.
        Text(
            text = formatRubles(price),
            color = rmInk(),
            fontWeight = FontWeight.Black,
            fontSize = fontSize.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The crossed-out old price appears only for a real discount: a null old price, or one
        // equal to or lower than price, is hidden.
        if (oldPrice != null && oldPrice > price) {
            Text(
                text = formatRubles(oldPrice),
                color = rmMuted(),
                fontWeight = FontWeight.Bold,
                fontSize = (fontSize - 6).coerceAtLeast(12).sp,
                textDecoration = TextDecoration.LineThrough,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
fun CardSurface(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Clip, background and border all use the same RMRadius.lg shape so the corners line up. No
    // padding is added, so content sits flush against the edges unless the caller pads it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(RMRadius.lg))
            .background(rmCard())
            .border(1.dp, rmLine(), RoundedCornerShape(RMRadius.lg))
    ) {
        content()
    }
}

@Composable
fun TrustMini(
    title: String,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit
) {
    // This is a round card-coloured chip with the caller's icon placed before a 12sp bold title.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(rmCard())
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Text(
            text = title,
            color = rmInk(),
            fontSize = 12.sp,
            fontWeight = FontWeight.Black
        )
    }
}

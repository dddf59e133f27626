/*
 * Builds the support screen as one scrolling list: a header with a back action, a card holding the
 * request form, and tappable rows that open mail, phone, chat and website through ACTION_VIEW
 * intents. SupportScreen owns the form state (topic, chosen product id, search query, message) as
 * remembered state holders and passes the holders themselves into the form content, so the content
 * both reads and writes them. The product search result is recomputed only when the query or
 * product list changes. Each contact tap reports a tracking id through onTrack before it tries to
 * start an activity.
 */
package ru.gallavik.app.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.domain.model.Product
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmCard
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmLine
import ru.gallavik.app.ui.theme.rmMuted

/**
 * The ids are passed to onSubmit and appear in the "topic_<id>" tracking events. The labels
 * are only displayed.
 */
internal val SUPPORT_TOPICS: List<SupportTopicOption> = listOf(
    SupportTopicOption("app", "Приложение"),
    SupportTopicOption("product", "Товар"),
    SupportTopicOption("order", "Заказ"),
    SupportTopicOption("other", "Другое"),
)

@Composable
fun SupportScreen(
    state: GallaVikUiState,
    onBack: () -> Unit,
    onSubmit: (String, String, Product?) -> Unit,
    onTrack: (String) -> Unit,
) {
    val context = LocalContext.current
    // Starts at "app", the id of the first SUPPORT_TOPICS entry, so a topic is already chosen
    // before the user touches anything.
    val topic = remember { mutableStateOf("app") }
    // Null means no product is attached to the request.
    val productId = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Looked up again on every recomposition. If the product list no longer holds the stored id,
    // this becomes null while productId keeps the old id.
    val selectedProduct = state.products.firstOrNull { it.id == productId.value }
    // Case-insensitive search that treats ё and е as the same letter
    val filtered = remember(query.value, state.products) {
        // Example: "  Ёлка "
        // becomes "елка".
        val q = query.value.trim().lowercase().replace('ё', 'е')
        // A lazy sequence lets take(8) stop filtering as soon as eight matches are found, instead
        // of scanning the whole list first.
        state.products
            .asSequence()
            .filter {
                // A blank query keeps every product, so the first eight are offered.
                if (q.isBlank()) return@filter true
                // The fields are joined with spaces, so a query can span two of them: name "Лампа"
                // with sku "LED-12" gives "лампа led-12", which contains the query "лампа led". A
                // null sku adds nothing but an extra space.
                listOf(it.name, it.sku.orEmpty(), it.category)
                    .joinToString(" ")
                    .lowercase()
                    .replace('ё', 'е')
                    .contains(q)
            }
            .take(8)
            .toList()
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(rmBackground()),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(RMSpacing.lg),
    ) {
        item {
            TopBar(title = "Поддержка", subtitle = "Мы на связи", onBack = onBack, trailing = {})
        }

        item {
            CardSurface {
                // The state holders go down, not their values, so topic, query, product and
                // message edits made inside the form persist here across recompositions.
                SupportScreenContent(state, onSubmit, selectedProduct, onTrack, topic, query, filtered, productId, message)
            }
        }

        item { HorizontalDivider(color = rmLine()) }

        item {
            ContactRow(
                title = "Электронная почта",
                subtitle = "Напишите нам",
                icon = Icons.Rounded.Mail,
            ) {
                // Tracking comes before the launch, so the event is recorded even if no app opens.
                onTrack("support_email")
                // runCatching discards any exception from startActivity, such as no app handling
                // the URI, so the tap then simply does nothing visible.
                runCatching {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("mailto:support@shop.example?subject=${Uri.encode("Поддержка GallaVik")}"),
                        )
                    )
                }
            }
        }
        item {
            ContactRow(
                title = "Телефон",
                subtitle = "Позвоните нам",
                icon = Icons.Rounded.Call,
            ) {
                // The same pattern is used for the tel: URI: ACTION_VIEW opens the dialer with the
                // number filled in rather than placing the call.
                onTrack("support_phone")
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tel:+70000000000")))
                }
            }
        }
        item {
            ContactRow(
                title = "Чат",
                subtitle = "Пишите в поддержку",
                icon = Icons.Rounded.ChatBubbleOutline,
            ) {
                onTrack("support_chat")
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support")))
                }
            }
        }

        item { HorizontalDivider(color = rmLine()) }

        item {
            ContactRow(
                title = "Сайт",
                subtitle = "Откройте наш сайт",
                icon = Icons.Rounded.Language,
            ) {
                onTrack("support_website")
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example")))
                }
            }
        }
        item {
            // The footer reports only a social id. The URL is chosen again below rather than taken
            // from the RMSocialLink entry.
            RMFooter(
                brand = "GallaVik",
                socials = listOf(
                    RMSocialLink("telegram", url = "https://t.me/example_support"),
                    RMSocialLink("website", url = "https://shop.example"),
                ),
                onClick = { socialId ->
                    onTrack("support_$socialId")
                    runCatching {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(if (socialId == "website") "https://shop.example" else "https://t.me/example_support"),
                            )
                        )
                    }
                },
            )
        }
        // Adds space below the footer on top of the list's 16 dp bottom content padding.
        item { Spacer(Modifier.height(8.dp)) }
    }
}

/**
 * Shows one product choice as a full-width clickable row. A selected row gets an accent tint at
 * 14% alpha, an accent icon and a trailing check mark. Name and detail line are each cut to one
 * line with an ellipsis.
 */
@Composable
internal fun ProductPickRow(product: Product, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) rmAccent().copy(alpha = .14f) else rmCard())
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.AutoMirrored.Rounded.Send, null, tint = if (selected) rmAccent() else rmMuted())
        Column(modifier = Modifier.weight(1f)) {
            Text(product.name, color = rmInk(), fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Shows the sku, or the category only when sku is null. An empty sku string is shown
            // as is, giving a blank line.
            Text(product.sku ?: product.category, color = rmMuted(), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (selected) Text("✓", color = rmAccent(), fontWeight = FontWeight.Black)
    }
}

/**
 * Contact entry whose whole card is the click target, so a tap anywhere on the icon or text fires
 * onClick.
 */
@Composable
private fun ContactRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    CardSurface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(icon, null, tint = rmAccent())
            // The weight makes the text column take all width left after the icon.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = rmInk(), fontSize = 17.sp, fontWeight = FontWeight.Black)
                Text(subtitle, color = rmMuted())
            }
        }
    }
}

/**
 * Pairs a topic id used in logic with a label shown to the user.
 */
internal data class SupportTopicOption(val id: String, val label: String)

/**
 * The url is used only for display in the footer. Click handling receives just the id.
 */
internal data class RMSocialLink(val id: String, val url: String)

/**
 * Header row with a back button, a title with an optional subtitle, and a trailing slot placed at
 * the right edge after the weighted column.
 */
@Composable
internal fun TopBar(title: String, subtitle: String?, onBack: () -> Unit, trailing: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад", tint = rmInk())
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = rmInk(), fontSize = 30.sp, fontWeight = FontWeight.Black)
            // A null or blank subtitle adds no second Text, so the title alone sets the header
            // height.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = rmMuted(), fontWeight = FontWeight.SemiBold)
            }
        }
        trailing()
    }
}

/**
 * Renders one text button per social link, followed by the brand name, all centered.
 */
@Composable
private fun RMFooter(brand: String, socials: List<RMSocialLink>, onClick: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(RMSpacing.xs)) {
            socials.forEach { social ->
                TextButton(onClick = { onClick(social.id) }) {
                    Text(social.url.substringAfter("://"), color = rmAccent(), fontWeight = FontWeight.Bold)
                }
            }
        }
        Text(brand, color = rmMuted(), fontWeight = FontWeight.Black)
    }
}

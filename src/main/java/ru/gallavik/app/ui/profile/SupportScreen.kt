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
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import ru.gallavik.app.ui.theme.rmMuted

/**
 * The ids are passed to onSubmit and appear in the "choose_topic_<id>" tracking events. The labels
 * are only displayed.
 */
private val SUPPORT_TOPICS: List<SupportTopicOption> = listOf(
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
    // Starts on the "app" topic and always holds one of the SUPPORT_TOPICS ids.
    var topic by remember { mutableStateOf("app") }
    var productId by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var other by remember { mutableStateOf("") }
    // Looked up on every recomposition from productId, so it is null whenever productId matches no
    // loaded product, and onSubmit then gets no product.
    val selectedProduct = state.products.firstOrNull { it.id == productId }
    // Case-insensitive search that treats ё and е as the same letter
    val filtered = remember(query, state.products) {
        // This normalisation must stay the same as the one in the query field's onValueChange, or
        // a picked product could be dropped while it still shows as a match. Example: "  Ёлка "
        // becomes "елка".
        val q = query.trim().lowercase().replace('ё', 'е')
        state.products
            .asSequence()
            .filter {
                // A blank query keeps every product, though the list below is only shown once the
                // query has non-blank text.
                if (q.isBlank()) return@filter true
                // A missing SKU becomes empty text. The fields are joined with spaces, so the
                // query is matched against the combined text and a query can span the end of one
                // field and the start of the next.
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
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(RMSpacing.md),
                ) {
                    Text("Напишите нам", color = rmInk(), fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(
                        "Просто напишите — мы ответим. Если нужно по товару или заказу, добавьте номер выпуска или SKU.",
                        color = rmMuted(),
                        fontWeight = FontWeight.Bold,
                    )

                    // selectedProduct comes from the current composition, which is the product
                    // picked before this keystroke. If the new text no longer matches that
                    // product, the pick is cleared.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { value ->
                            query = value
                            val q = value.trim().lowercase().replace('ё', 'е')
                            if (selectedProduct != null &&
                                !listOf(selectedProduct.name, selectedProduct.sku.orEmpty(), selectedProduct.category)
                                    .joinToString(" ")
                                    .lowercase()
                                    .replace('ё', 'е')
                                    .contains(q)
                            ) {
                                // Clearing the id makes selectedProduct null, so the next submit
                                // sends no product.
                                productId = ""
                            }
                        },
                        label = { Text("Номер выпуска или SKU") },
                        placeholder = { Text("Например: #1000 или LS-100") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    if (query.isNotBlank()) {
                        Column(verticalArrangement = Arrangement.spacedBy(RMSpacing.xs)) {
                            filtered.forEach { product ->
                                ProductPickRow(
                                    product = product,
                                    selected = productId == product.id,
                                    onClick = {
                                        productId = product.id
                                        query = product.sku.orEmpty()
                                    },
                                )
                            }
                            // Only shown when the query is non-blank and nothing matches.
                            if (filtered.isEmpty()) {
                                Text("Ничего не найдено", color = rmMuted(), fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    RMButton("Показать список выпусков", RMButtonStyle.Ghost, modifier = Modifier.fillMaxWidth()) {
                        onTrack("choose_product")
                    }

                    Text("Тема обращения", color = rmInk(), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(RMSpacing.xs), modifier = Modifier.fillMaxWidth()) {
                        SUPPORT_TOPICS.forEach { item ->
                            RMPill(
                                text = item.label,
                                active = topic == item.id,
                                onClick = {
                                    topic = item.id
                                    onTrack("choose_topic_${item.id}")
                                },
                            )
                        }
                    }

                    // The free-text field appears only for "other". Its text is kept when the
                    // topic changes.
                    if (topic == "other") {
                        OutlinedTextField(
                            value = other,
                            onValueChange = { other = it },
                            label = { Text("Опишите тему") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    RMButton("Отправить", RMButtonStyle.Primary, modifier = Modifier.fillMaxWidth()) {
                        // The "other" text is passed whatever topic is selected.
                        onSubmit(topic, other, selectedProduct)
                    }
                }
            }
        }

        item { HorizontalDivider(color = rmBorderColor()) }

        item {
            ContactRow(
                title = "Электронная почта",
                subtitle = "Напишите нам",
                icon = Icons.Rounded.Mail,
            ) {
                // The event is tracked before the launch, so it is recorded even when no app
                // opens.
                onTrack("support_email")
                // startActivity throws when no installed app handles the intent. runCatching drops
                // that failure, so the tap then does nothing.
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

        item { HorizontalDivider(color = rmBorderColor()) }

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
        item { Spacer(Modifier.height(8.dp)) }
    }
}

@Composable
private fun ProductPickRow(product: Product, selected: Boolean, onClick: () -> Unit) {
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
            // Shows the category when the product has no SKU.
            Text(product.sku ?: product.category, color = rmMuted(), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (selected) Text("✓", color = rmAccent(), fontWeight = FontWeight.Black)
    }
}

@Composable
private fun ContactRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // The whole card is the tap target, not only the text.
    CardSurface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(icon, null, tint = rmAccent())
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = rmInk(), fontSize = 17.sp, fontWeight = FontWeight.Black)
                Text(subtitle, color = rmMuted())
            }
        }
    }
}

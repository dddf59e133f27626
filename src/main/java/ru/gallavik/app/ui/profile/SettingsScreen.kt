/*
 * Builds the settings screen as one scrolling list of cards: app version, a theme picker, an
 * optional note about beta themes, receipt and shop notes, saved-data counters with clear buttons,
 * and legal documents. SettingsScreen reads everything from the GallaVikUiState it receives and
 * reports every change back through callback lambdas. The screen itself keeps only two pieces of
 * local UI state: whether the theme list is open and which legal document dialog is showing.
 * ThemeDropdown and ThemeRow turn a list of ThemeOption values into a collapsible selector that
 * passes the chosen mode string upward, and SettingsCard gives the informational sections a shared
 * titled layout.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Brightness6
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.gallavik.app.BuildConfig
import ru.gallavik.app.domain.model.LegalDocumentKind
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.theme.RMRadius
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

/**
 * Theme changes go out through onChangeTheme with a mode string. The caller must update
 * state.themeMode for the header and check mark to move, because this screen never stores the
 * selection itself.
 */
@Composable
fun SettingsScreen(
    state: GallaVikUiState,
    onBack: () -> Unit,
    onChangeTheme: (String) -> Unit,
    onAcceptLegalConsent: () -> Unit,
    onClearFavorites: () -> Unit,
    onClearCart: () -> Unit
) {
    // Null means no dialog is shown, and a non-null value picks the document that
    // LegalDocumentDialog renders. remember keeps the value across recompositions but not across
    // configuration changes.
    var legalKind by remember { mutableStateOf<LegalDocumentKind?>(null) }
    // Only a tap on the dropdown header flips this flag. Picking a theme leaves it as it is, so
    // the list stays open after a selection.
    var isExpanded by remember { mutableStateOf(false) }
    // Each mode string is both the value sent to onChangeTheme and the key matched against
    // state.themeMode. List order is the display order, and the first entry is the fallback for an
    // unmatched mode.
    val themeOptions = listOf(
        ThemeOption(
            title = "Как в системе",
            subtitle = null,
            mode = "system",
            icon = Icons.Rounded.Brightness6
        ),
        ThemeOption(
            title = "Светлая",
            subtitle = null,
            mode = "light",
            icon = Icons.Rounded.LightMode
        ),
        ThemeOption(
            title = "Тёмная",
            subtitle = null,
            mode = "dark",
            icon = Icons.Rounded.DarkMode
        ),
        ThemeOption(
            title = "Белый чистый",
            subtitle = "Белый фон, синий акцент, фото товаров не спорят с карточками",
            mode = "cleanWhiteBlue",
            icon = Icons.Rounded.Palette
        ),
        ThemeOption(
            title = "Бета: кино Aurora",
            subtitle = "Тёмная кинематографичная палитра с бирюзовым акцентом",
            mode = "betaCinemaAurora",
            icon = Icons.Rounded.WaterDrop
        ),
        ThemeOption(
            title = "Бета: кино Noir",
            subtitle = "Контрастный ночной дизайн с красным акцентом",
            mode = "betaCinemaNoir",
            icon = Icons.Rounded.Movie
        ),
        ThemeOption(
            title = "Бета: кино Sunset",
            subtitle = "Тёплая светлая версия для витрины и белых фото",
            mode = "betaCinemaSunset",
            icon = Icons.Rounded.AutoAwesome
        )
    )
    // If state.themeMode is an unknown value such as "sepia", the header falls back to "Как в
    // системе". No row gets a check mark, though, because rows compare against the raw themeMode
    // and not against this fallback.
    val selectedTheme = themeOptions.firstOrNull { it.mode == state.themeMode } ?: themeOptions.first()
    // This check has its own copy of the beta mode strings. Adding a new beta option to
    // themeOptions does not show the note until its mode is also listed here.
    val isBetaMode = state.themeMode == "betaCinemaAurora" ||
        state.themeMode == "betaCinemaNoir" ||
        state.themeMode == "betaCinemaSunset"

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(rmBackground()),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(RMSpacing.lg)
    ) {
        item { SettingsHeader(onBack = onBack) }

        item {
            AppInfoSection()
        }
        item {
            ThemeDropdown(
                selectedTheme = selectedTheme,
                options = themeOptions,
                selectedMode = state.themeMode,
                isExpanded = isExpanded,
                onToggle = { isExpanded = !isExpanded },
                onSelect = {
                    onChangeTheme(it)
                }
            )
        }
        // The note is added as its own list item right after the theme picker, and only while a
        // beta theme is active, so the list has one fewer item otherwise.
        if (isBetaMode) {
            item {
                BetaAccentModeNote()
            }
        }
        item {
            ReceiptsSection()
        }
        item {
            DataSection(
                state = state,
                onClearFavorites = onClearFavorites,
                onClearCart = onClearCart
            )
        }
        item {
            AdminSection()
        }
        item {
            LegalSection(
                state = state,
                onAcceptLegalConsent = onAcceptLegalConsent,
                onOpenDocument = { legalKind = it }
            )
        }
    }

    // The dialog is composed after the LazyColumn, so it overlays the list. Accepting records
    // consent and then clears legalKind to close it. Dismissing only closes it and records no
    // consent.
    legalKind?.let { kind ->
        LegalDocumentDialog(
            document = kind,
            onDismiss = { legalKind = null },
            onAccept = {
                onAcceptLegalConsent()
                legalKind = null
            }
        )
    }
}

/**
 * The header is driven by selectedTheme and the check marks by selectedMode. Callers normally
 * derive both from the same themeMode, but the two can disagree when the mode matches no option.
 */
@Composable
internal fun ThemeDropdown(
    selectedTheme: ThemeOption,
    options: List<ThemeOption>,
    selectedMode: String,
    isExpanded: Boolean,
    onToggle: () -> Unit,
    onSelect: (String) -> Unit
) {
    CardSurface {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // clip comes before clickable so the touch ripple follows the rounded corners. padding
            // comes after clickable so the padded area also responds to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(RMRadius.md))
                    .clickable(onClick = onToggle)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Icon(selectedTheme.icon, contentDescription = null, tint = rmAccent())
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        text = selectedTheme.title,
                        color = rmInk(),
                        fontWeight = FontWeight.Black
                    )
                    // The first three options have a null subtitle, so the header shows this
                    // generic caption for them instead of leaving the line empty.
                    Text(
                        text = selectedTheme.subtitle ?: "Текущая тема приложения",
                        color = rmMuted(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Icon(
                    imageVector = if (isExpanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    contentDescription = if (isExpanded) "Свернуть" else "Развернуть",
                    tint = rmInk()
                )
            }

            // Option rows are composed only while the list is expanded. Collapsing removes them
            // rather than hiding them.
            if (isExpanded) {
                options.forEach { option ->
                    ThemeRow(
                        title = option.title,
                        subtitle = option.subtitle,
                        selected = selectedMode == option.mode,
                        icon = option.icon
                    ) {
                        // Only the mode string is passed up, never the ThemeOption itself.
                        onSelect(option.mode)
                    }
                }
            }
        }
    }
}

@Composable
private fun ThemeRow(
    title: String,
    subtitle: String? = null,
    selected: Boolean,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // As in the dropdown header, clip precedes clickable and padding follows it, so the rounded
    // highlight, ripple and tap area all cover the full row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RMRadius.md))
            .background(if (selected) rmAccent().copy(alpha = 0.16f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, contentDescription = null, tint = if (selected) rmAccent() else rmInk())
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = title,
                color = rmInk(),
                fontWeight = FontWeight.Black
            )
            // isNullOrBlank hides both a missing subtitle and one that is only whitespace. It also
            // smart-casts subtitle to a non-null String for the Text below.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = rmMuted(),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // The selected row is marked both by this accent check mark and by the tinted icon and
        // background.
        if (selected) {
            Text("✓", color = rmAccent(), fontWeight = FontWeight.Black)
        }
    }
}

@Composable
private fun SettingsHeader(onBack: () -> Unit) {
    BackHeader(title = "Настройки", onBack = onBack)
}

/**
 * Wraps content in a full-width card with a bold 17sp title. The content lambda runs inside the
 * same Column, so its children share the 8dp vertical spacing.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    CardSurface(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, color = rmInk(), fontWeight = FontWeight.Black, fontSize = 17.sp)
            content()
        }
    }
}

@Composable
private fun AppInfoSection() {
    SettingsCard("О приложении") {
        // The version name is read from BuildConfig, which is generated at build time, so it
        // always matches the installed build.
        Text("GallaVik · версия ${BuildConfig.VERSION_NAME}", color = rmMuted(), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun BetaAccentModeNote() {
    Text(
        "Бета-темы ещё дорабатываются: цвета отдельных экранов могут меняться.",
        color = rmMuted(),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun ReceiptsSection() {
    SettingsCard("Чеки") {
        Text("Чек по заказу приходит на email, указанный при оформлении.", color = rmMuted(), fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun DataSection(state: GallaVikUiState, onClearFavorites: () -> Unit, onClearCart: () -> Unit) {
    SettingsCard("Данные") {
        // The favorites count is the size of the favorites collection. The cart figure comes from
        // state.cartCount.
        Text(
            "В избранном: ${state.favorites.size}, в корзине: ${state.cartCount}",
            color = rmMuted(),
            fontWeight = FontWeight.SemiBold
        )
        Column {
            // Each button is enabled only while its collection is non-empty. The cart button
            // checks state.cart itself, not cartCount.
            TextButton(onClick = onClearFavorites, enabled = state.favorites.isNotEmpty()) { Text("Очистить избранное") }
            TextButton(onClick = onClearCart, enabled = state.cart.isNotEmpty()) { Text("Очистить корзину") }
        }
    }
}

@Composable
private fun AdminSection() {
    SettingsCard("Для магазина") {
        Text("Заказы и обращения из приложения попадают в админку магазина.", color = rmMuted(), fontWeight = FontWeight.SemiBold)
    }
}

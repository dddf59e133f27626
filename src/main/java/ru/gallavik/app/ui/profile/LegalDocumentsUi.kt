/*
 * Shows a consent card and a dialog for reading and accepting legal documents. The card reads
 * hasAcceptedRequiredLegalConsent from the UI state to pick its icon, tint and subtitle, and to
 * decide whether an accept button appears. Its two link buttons store a LegalDocumentKind in local
 * state, and a non-null value composes LegalDocumentDialog. The dialog lists the document's
 * sections through LegalSection and closes by clearing that same state. The small label
 * composables supply the button text.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Description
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ru.gallavik.app.domain.model.LegalDocumentKind
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.shared.PrimaryButton
import ru.gallavik.app.ui.theme.RMRadius
import ru.gallavik.app.ui.theme.RMSpacing
import ru.gallavik.app.ui.theme.rmAccent
import ru.gallavik.app.ui.theme.rmBackground
import ru.gallavik.app.ui.theme.rmCard
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted
import ru.gallavik.app.ui.theme.rmSoftBlue

@Composable
fun LegalConsentCard(state: GallaVikUiState, onAccept: () -> Unit) {
    // Null means no dialog is shown. remember keeps the choice across recompositions, but it
    // resets when the card leaves composition.
    var documentToOpen by remember { mutableStateOf<LegalDocumentKind?>(null) }
    CardSurface {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(18.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The icon has a null content description, so accessibility services skip it. The
                // icon and the tint switch on the same consent flag, so both change together once
                // acceptance is reflected in the state.
                Icon(
                    if (state.hasAcceptedRequiredLegalConsent) Icons.Rounded.CheckCircle else Icons.Rounded.Description,
                    null,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(rmSoftBlue()).padding(9.dp),
                    tint = if (state.hasAcceptedRequiredLegalConsent) Color(0xFF13A35B) else rmAccent()
                )
                // weight(1f) gives the text column the row width left over after the icon, so a
                // long subtitle wraps instead of pushing the icon aside.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Согласие с документами", color = rmInk(), fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text(
                        if (state.hasAcceptedRequiredLegalConsent) "Принята версия 2026-06-11" else "Перед входом нужно прочитать и принять документы.",
                        color = rmMuted(),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = { documentToOpen = LegalDocumentKind.Privacy }) { privacyLinkLabel() }
                TextButton(onClick = { documentToOpen = LegalDocumentKind.Terms }) { termsLinkLabel() }
            }
            // Once the state reports consent, only this button is hidden. The document links stay,
            // so the texts can still be reopened.
            if (!state.hasAcceptedRequiredLegalConsent) {
                PrimaryButton("Прочитал и принимаю", onClick = onAccept)
            }
        }
    }
    // Dialog opens in its own window, so placing it after CardSurface does not affect the card's
    // layout. On accept, the caller's onAccept runs first and then the state is cleared, which
    // closes the dialog. Dismissing only clears the state.
    documentToOpen?.let { document ->
        LegalDocumentDialog(
            document = document,
            onDismiss = { documentToOpen = null },
            onAccept = { onAccept(); documentToOpen = null }
        )
    }
}

@Composable
fun LegalDocumentDialog(document: LegalDocumentKind, onDismiss: () -> Unit, onAccept: (() -> Unit)? = null) {
    // Back presses and taps outside the dialog call the same onDismiss as the close button.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(RMRadius.lg))
                .background(rmBackground())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(RMSpacing.md)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(document.title, color = rmInk(), fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text("Версия ${document.version}", color = rmMuted(), fontWeight = FontWeight.SemiBold)
            }
            // The 520.dp cap keeps the title and the button row on screen: a long document scrolls
            // inside this list, while a short one shrinks to fit its content.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp)) {
                // Each pair becomes one lazy item. An empty section list leaves nothing between
                // the heading and the buttons.
                items(document.sections) { LegalSection(it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both buttons take weight 1f, so they split the row evenly. Without an accept
                // callback, the close button fills the whole row.
                TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { dismissLabel() }
                if (onAccept != null) {
                    TextButton(
                        onClick = onAccept,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(RMRadius.md))
                            .background(rmCard())
                    ) { acceptLabel() }
                }
            }
        }
    }
}

@Composable
fun LegalSection(section: Pair<String, String>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(section.first, color = rmInk(), fontWeight = FontWeight.Black)
        Text(section.second, color = rmMuted())
    }
}

@Composable
fun privacyLinkLabel() {
    Text("Политика")
}

@Composable
fun termsLinkLabel() {
    Text("Соглашение")
}

@Composable
fun dismissLabel() {
    Text("Закрыть")
}

@Composable
fun acceptLabel() {
    Text("Принимаю", color = rmAccent(), fontWeight = FontWeight.Black)
}

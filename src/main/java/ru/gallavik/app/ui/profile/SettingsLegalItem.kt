/*
 * Adds a consent card to a lazy list that shows whether the required legal consent is accepted,
 * with buttons to open the privacy or terms document and, while consent is missing, to accept it.
 * The list extension wraps the card in one item and turns each document request into a write to a
 * shared MutableState, so whoever reads that state decides how the document opens. The card keeps
 * no state of its own: it reads the consent flag from GallaVikUiState and passes every click to a
 * callback.
 */
package ru.gallavik.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.gallavik.app.domain.model.LegalDocumentKind
import ru.gallavik.app.ui.root.GallaVikUiState
import ru.gallavik.app.ui.shared.CardSurface
import ru.gallavik.app.ui.theme.rmInk
import ru.gallavik.app.ui.theme.rmMuted

internal fun LazyListScope.settingsLegalItem(
    state: GallaVikUiState,
    onAcceptLegalConsent: () -> Unit,
    legalDocumentToOpen: MutableState<LegalDocumentKind?>,
) {
    item {
        // Only non-null kinds are written here, so resetting the value to null after the document
        // is shown is left to the caller.
        LegalSection(state, onAcceptLegalConsent) { legalDocumentToOpen.value = it }
    }
}

@Composable
fun LegalSection(
    state: GallaVikUiState,
    onAcceptLegalConsent: () -> Unit,
    onOpenDocument: (LegalDocumentKind) -> Unit,
) {
    CardSurface {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Согласие", color = rmInk(), fontWeight = FontWeight.Black, fontSize = 17.sp)
            // The status line depends only on the consent flag: one fixed text when it is true,
            // another when it is false.
            Text(
                text = if (state.hasAcceptedRequiredLegalConsent) {
                    "Принята версия 2026-06-11"
                } else {
                    "Не принято. Перед авторизацией приложение попросит принять документы."
                },
                color = rmMuted(),
                fontWeight = FontWeight.SemiBold
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TextButton(onClick = { onOpenDocument(LegalDocumentKind.Privacy) }) {
                    Text("Политика")
                }
                TextButton(onClick = { onOpenDocument(LegalDocumentKind.Terms) }) {
                    Text("Соглашение")
                }
                // The accept button appears only while consent is missing; once the flag turns
                // true, the next recomposition drops it.
                if (!state.hasAcceptedRequiredLegalConsent) {
                    TextButton(onClick = onAcceptLegalConsent) { Text("Принять") }
                }
            }
        }
    }
}

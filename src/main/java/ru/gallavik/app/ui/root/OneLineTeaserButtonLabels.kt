package ru.gallavik.app.ui.root

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Singletons for OneLineTeaserScreen
object OneLineTeaserButtonLabels {
    // Button content: "later" label
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Зайду позже",
            modifier = Modifier.padding(vertical = 7.dp),
            fontWeight = FontWeight.Black,
        )
    }

    // Button content: "peek" label
    internal val peekLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Подглянуть",
            modifier = Modifier.padding(vertical = 7.dp),
            fontWeight = FontWeight.Black,
        )
    }
}

/*
 * Defines two composable slot lambdas for the cart screen: a row-scoped "Очистить" text label and
 * a shopping-bag icon.
 */
package ru.gallavik.app.ui.cart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val clearCartLabel: @Composable RowScope.() -> Unit = { Text("Очистить") }
/**
 * The null content description makes accessibility services treat the icon as decorative and skip
 * it.
 */
internal val emptyCartIcon: @Composable () -> Unit = {
Icon(Icons.Rounded.ShoppingBag, null) }

/*
 * Holds the two icon lambdas for a quantity stepper: the minus icon takes the theme ink tint and
 * the plus icon is white.
 */
package ru.gallavik.app.ui.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.gallavik.app.ui.theme.rmInk

internal object QuantityStepperIcons {
  @JvmField
  val decreaseIcon: @Composable () -> Unit = {
      Icon(Icons.Rounded.Remove, "Уменьшить", tint = rmInk())
  }

  @JvmField
  val increaseIcon: @Composable () -> Unit = {
      Icon(Icons.Rounded.Add, "Добавить", tint = Color.White)
  }
}

/*
 * Corner radii for the theme, five of which shapes() turns into the Material Shapes that EvoTheme
 * hands to MaterialTheme.
 */
package com.dalvitro.evorag.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object EvoShapes {
  val extraSmall: Dp = 8.dp; val small: Dp = 12.dp; val medium: Dp = 12.dp; val large: Dp = 24.dp; val extraLarge: Dp = 28.dp
  val card: Dp = 12.dp; val button: Dp = 28.dp
  /**
   * Arguments run extraSmall to extraLarge in the Shapes constructor's order, building a new
   * instance on each call.
   */
  fun shapes(): Shapes = Shapes(RoundedCornerShape(extraSmall), RoundedCornerShape(small), RoundedCornerShape(medium), RoundedCornerShape(large), RoundedCornerShape(extraLarge))
}

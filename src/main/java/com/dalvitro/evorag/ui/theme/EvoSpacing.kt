/*
 * Spacing sizes in dp, where steps repeats xs through xxl as plain Ints, so editing one means
 * keeping the other in step.
 */
package com.dalvitro.evorag.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object EvoSpacing {
  val xs: Dp = 4.dp; val s: Dp = 8.dp; val m: Dp = 12.dp; val l: Dp = 16.dp; val xl: Dp = 24.dp; val xxl: Dp = 32.dp
  val screenHorizontal: Dp = 16.dp; val cardGap: Dp = 12.dp; val minTouchTarget: Dp = 48.dp
  val steps: List<Int> = listOf(4, 8, 12, 16, 24, 32)
}

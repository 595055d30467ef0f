/*
 * Gives the extra colors from the nearest EvoTheme, or light defaults otherwise, and can be read
 * only during composition.
 */
package com.dalvitro.evorag.ui.theme

import androidx.compose.runtime.Composable

object EvoThemeExtras { val colors: EvoExtraColors @Composable get() = LocalEvoExtraColors.current }

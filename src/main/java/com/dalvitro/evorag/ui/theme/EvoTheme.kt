/*
 * Wraps content in MaterialTheme with this theme's colors, shapes and typography plus extra
 * colors, picking both color sets from one dark flag so they always agree.
 */
package com.dalvitro.evorag.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Outside any EvoTheme, readers get the light extra colors, and since the local is static, a
 * changed value recomposes all of the provided content.
 */
internal val LocalEvoExtraColors = staticCompositionLocalOf { EvoColors.extraLight() }
@Composable fun EvoTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalEvoExtraColors provides if (dark) EvoColors.extraDark() else EvoColors.extraLight()) {
    MaterialTheme(if (dark) EvoColors.dark() else EvoColors.light(), EvoShapes.shapes(), EvoTypeSpecs.typography(), content)
  }
}

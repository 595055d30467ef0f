/*
 * Defines the text scale as a table of named specs and builds a Material Typography from it.
 * typography() looks up each slot by name through style(), so every name it passes must exist as a
 * key in specs.
 */
package com.dalvitro.evorag.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.sp

object EvoTypeSpecs {
  /**
   * Insertion-ordered map from slot name to spec; for example, bodyMedium sets 14sp text on a 21sp
   * line, a 1.5 ratio.
   */
  val specs: Map<String, EvoTextSpec> = linkedMapOf(
    "displaySmall" to EvoTextSpec(34, 40, 700, -0.5f),
    "headlineLarge" to EvoTextSpec(30, 36, 700, -0.4f),
    "headlineMedium" to EvoTextSpec(26, 32, 600, -0.3f),
    "headlineSmall" to EvoTextSpec(24, 30, 600, 0f),
    "titleLarge" to EvoTextSpec(22, 28, 600, 0f),
    "titleMedium" to EvoTextSpec(16, 22, 600, 0f),
    "titleSmall" to EvoTextSpec(14, 20, 500, 0f),
    "bodyLarge" to EvoTextSpec(16, 24, 400, 0f),
    "bodyMedium" to EvoTextSpec(14, 21, 400, 0f),
    "bodySmall" to EvoTextSpec(12, 18, 400, 0f),
    "labelLarge" to EvoTextSpec(14, 20, 600, 0.1f),
    "labelMedium" to EvoTextSpec(12, 16, 500, 0.2f),
    "labelSmall" to EvoTextSpec(11, 15, 500, 0.3f)
  )
  /**
   * getValue throws NoSuchElementException for a missing name, so renaming a key breaks
   * typography() at run time, and letter spacing is read as sp, not em.
   */
  private fun style(name: String): TextStyle { val s = specs.getValue(name); return TextStyle(fontSize = s.size.sp, fontWeight = FontWeight(s.weight), letterSpacing = s.letterSpacing.sp, lineHeight = s.lineHeight.sp, lineBreak = LineBreak.Paragraph) }
  /**
   * Slots not named here, such as displayLarge and displayMedium, keep the library's defaults.
   */
  fun typography(): Typography = Typography(
    displaySmall = style("displaySmall"), headlineLarge = style("headlineLarge"), headlineMedium = style("headlineMedium"), headlineSmall = style("headlineSmall"),
    titleLarge = style("titleLarge"), titleMedium = style("titleMedium"), titleSmall = style("titleSmall"), bodyLarge = style("bodyLarge"), bodyMedium = style("bodyMedium"), bodySmall = style("bodySmall"),
    labelLarge = style("labelLarge"), labelMedium = style("labelMedium"), labelSmall = style("labelSmall")
  )
}

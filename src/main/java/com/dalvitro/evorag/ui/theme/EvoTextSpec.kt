/*
 * Raw numbers for one text style, which EvoTypeSpecs turns into sp and FontWeight values.
 */
package com.dalvitro.evorag.ui.theme

data class EvoTextSpec(val size: Int, val lineHeight: Int, val weight: Int, val letterSpacing: Float)

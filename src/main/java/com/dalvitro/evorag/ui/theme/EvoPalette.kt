/*
 * Holds the theme's color constants as Long literals in two objects, Dark and Light, that declare
 * the same set of names, so code choosing a mode can read one constant name from either. Several
 * entries repeat a value, but each is a separate literal, so changing one leaves its twins as they
 * are.
 */
package com.dalvitro.evorag.ui.theme

object EvoPalette {
  /**
   * Dark-mode values: BACKGROUND, SURFACE and ON_PRIMARY share one value, as do PRIMARY,
   * ON_SURFACE and ON_PRIMARY_CONTAINER.
   */
  object Dark {
    const val BACKGROUND = 0xFF0F1215L; const val SURFACE = 0xFF0F1215L; const val CONTAINER = 0xFF1F242AL
    const val CONTAINER_LOW = 0xFF1A1E23L; const val CONTAINER_HIGH = 0xFF2A3037L; const val CONTAINER_HIGHEST = 0xFF343B43L; const val CONTAINER_LOWEST = 0xFF0A0D10L
    const val PRIMARY = 0xFFEEF1F4L; const val ON_PRIMARY = 0xFF0F1215L; const val PRIMARY_CONTAINER = 0xFF27313BL; const val ON_PRIMARY_CONTAINER = 0xFFEEF1F4L
    const val SECONDARY = 0xFFA3ABB3L; const val ON_SECONDARY = 0xFF0F1215L; const val SECONDARY_CONTAINER = 0xFF2A3037L; const val ON_SECONDARY_CONTAINER = 0xFFEEF1F4L
    const val TERTIARY = 0xFFE58A84L; const val TERTIARY_CONTAINER = 0xFF4F1A17L; const val ON_TERTIARY_CONTAINER = 0xFFF6DEDBL
    /**
     * ERROR, TERTIARY and STATUS_DANGER hold one value here, and SECONDARY, ON_SURFACE_VARIANT and
     * STATUS_UNKNOWN hold another.
     */
    const val ERROR = 0xFFE58A84L; const val ON_SURFACE = 0xFFEEF1F4L; const val ON_SURFACE_VARIANT = 0xFFA3ABB3L
    const val OUTLINE = 0xFF78828CL
    const val STATUS_NORMAL = 0xFF7FC09AL; const val STATUS_ATTENTION = 0xFFD4A95EL; const val STATUS_DANGER = 0xFFE58A84L; const val STATUS_UNKNOWN = 0xFFA3ABB3L
    const val ACCENT_TEXT = 0xFF9DB6CEL
    /**
     * Same value as CONTAINER_HIGHEST, in Light as well.
     */
    const val SURFACE_VARIANT = 0xFF343B43L
  }
  /**
   * Light-mode values keep the same names and the same groups of shared values as Dark, and its
   * TERTIARY_CONTAINER equals Dark's ON_TERTIARY_CONTAINER.
   */
  object Light {
    const val BACKGROUND = 0xFFFAFBFCL; const val SURFACE = 0xFFFAFBFCL; const val CONTAINER = 0xFFECEFF2L
    const val CONTAINER_LOW = 0xFFF1F3F5L; const val CONTAINER_HIGH = 0xFFE6EAEEL; const val CONTAINER_HIGHEST = 0xFFDFE4E9L; const val CONTAINER_LOWEST = 0xFFFFFFFFL
    const val PRIMARY = 0xFF14171AL; const val ON_PRIMARY = 0xFFFAFBFCL; const val PRIMARY_CONTAINER = 0xFFE3E9F0L; const val ON_PRIMARY_CONTAINER = 0xFF14171AL
    const val SECONDARY = 0xFF565E66L; const val ON_SECONDARY = 0xFFFAFBFCL; const val SECONDARY_CONTAINER = 0xFFE8ECF0L; const val ON_SECONDARY_CONTAINER = 0xFF14171AL
    const val TERTIARY = 0xFFA5342DL; const val TERTIARY_CONTAINER = 0xFFF6DEDBL; const val ON_TERTIARY_CONTAINER = 0xFF3F0F0CL
    const val ERROR = 0xFFA5342DL; const val ON_SURFACE = 0xFF14171AL; const val ON_SURFACE_VARIANT = 0xFF565E66L
    const val OUTLINE = 0xFF8A939CL
    const val STATUS_NORMAL = 0xFF2F6B4AL; const val STATUS_ATTENTION = 0xFF8A5A12L; const val STATUS_DANGER = 0xFFA5342DL; const val STATUS_UNKNOWN = 0xFF565E66L
    const val ACCENT_TEXT = 0xFF2F4A66L
    const val SURFACE_VARIANT = 0xFFDFE4E9L
  }
}

/*
 * Builds the app's Material 3 light and dark color schemes and the matching extra accent and
 * status colors from fixed ARGB literals. Each literal is a Long such as 0xFF14171A, whose leading
 * 0xFF byte makes it opaque, and the private toColor extension turns it into a Color. Each
 * function builds a new value on every call and reads no shared state. The caller chooses which
 * scheme and extra set to pair, and reused hex values tie each scheme to its set.
 */
package com.dalvitro.evorag.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Фабрики [ColorScheme] и дополнительных цветов [EvoExtraColors]
 * для светлой и тёмной тем.
 */
private fun Long.toColor(): Color = Color(this)

/**
 * Holds no state. Pair light() with extraLight() and dark() with extraDark(), because the accent
 * and status values repeat colors from the matching scheme.
 */
object EvoColors {

    // Surface containers darken step by step: Lowest 0xFFFFFFFF, Low 0xFFF1F3F5, Container
    // 0xFFECEFF2, High 0xFFE6EAEE, Highest 0xFFDFE4E9. surfaceDim equals High and surfaceVariant
    // equals Highest. Tertiary and error share the same four values, so tertiary elements look
    // like error elements, and changing one set without the other breaks that match.
    // onPrimaryFixedVariant 0xFF2F4A66 is also the accentText in extraLight.
    fun light(): ColorScheme = lightColorScheme(
        primary = 0xFF14171A.toColor(),
        onPrimary = 0xFFFAFBFC.toColor(),
        primaryContainer = 0xFFE3E9F0.toColor(),
        onPrimaryContainer = 0xFF14171A.toColor(),
        inversePrimary = 0xFFFAFBFC.toColor(),

        secondary = 0xFF565E66.toColor(),
        onSecondary = 0xFFFAFBFC.toColor(),
        secondaryContainer = 0xFFE8ECF0.toColor(),
        onSecondaryContainer = 0xFF14171A.toColor(),

        tertiary = 0xFFA5342D.toColor(),
        onTertiary = 0xFFFFFFFF.toColor(),
        tertiaryContainer = 0xFFF6DEDB.toColor(),
        onTertiaryContainer = 0xFF3F0F0C.toColor(),

        background = 0xFFFAFBFC.toColor(),
        onBackground = 0xFF14171A.toColor(),
        surface = 0xFFFAFBFC.toColor(),
        onSurface = 0xFF14171A.toColor(),
        surfaceVariant = 0xFFDFE4E9.toColor(),
        onSurfaceVariant = 0xFF565E66.toColor(),
        surfaceTint = 0xFF14171A.toColor(),
        inverseSurface = 0xFF14171A.toColor(),
        inverseOnSurface = 0xFFFAFBFC.toColor(),

        error = 0xFFA5342D.toColor(),
        onError = 0xFFFFFFFF.toColor(),
        errorContainer = 0xFFF6DEDB.toColor(),
        onErrorContainer = 0xFF3F0F0C.toColor(),

        outline = 0xFF8A939C.toColor(),
        outlineVariant = 0xFFDFE4E9.toColor(),
        scrim = Color.Black,

        surfaceBright = 0xFFFFFFFF.toColor(),
        surfaceDim = 0xFFE6EAEE.toColor(),
        surfaceContainerLowest = 0xFFFFFFFF.toColor(),
        surfaceContainerLow = 0xFFF1F3F5.toColor(),
        surfaceContainer = 0xFFECEFF2.toColor(),
        surfaceContainerHigh = 0xFFE6EAEE.toColor(),
        surfaceContainerHighest = 0xFFDFE4E9.toColor(),

        primaryFixed = 0xFFE3E9F0.toColor(),
        primaryFixedDim = 0xFFFAFBFC.toColor(),
        onPrimaryFixed = 0xFF14171A.toColor(),
        onPrimaryFixedVariant = 0xFF2F4A66.toColor(),
        secondaryFixed = 0xFFE8ECF0.toColor(),
        secondaryFixedDim = 0xFFDFE4E9.toColor(),
        onSecondaryFixed = 0xFF14171A.toColor(),
        onSecondaryFixedVariant = 0xFF565E66.toColor(),
        tertiaryFixed = 0xFFF6DEDB.toColor(),
        tertiaryFixedDim = 0xFFA5342D.toColor(),
        onTertiaryFixed = 0xFF3F0F0C.toColor(),
        onTertiaryFixedVariant = 0xFFA5342D.toColor(),
    )

    // Follows light() with the order reversed: containers lighten from Lowest 0xFF0A0D10 through
    // 0xFF1A1E23, 0xFF1F242A and 0xFF2A3037 to Highest 0xFF343B43. surfaceDim equals Lowest and
    // surfaceBright equals Highest. inversePrimary 0xFF14171A is the light primary, tertiary and
    // error again share values, and onPrimaryFixedVariant 0xFF9DB6CE is the accentText of
    // extraDark.
    fun dark(): ColorScheme = darkColorScheme(
        primary = 0xFFEEF1F4.toColor(),
        onPrimary = 0xFF0F1215.toColor(),
        primaryContainer = 0xFF27313B.toColor(),
        onPrimaryContainer = 0xFFEEF1F4.toColor(),
        inversePrimary = 0xFF14171A.toColor(),

        secondary = 0xFFA3ABB3.toColor(),
        onSecondary = 0xFF0F1215.toColor(),
        secondaryContainer = 0xFF2A3037.toColor(),
        onSecondaryContainer = 0xFFEEF1F4.toColor(),

        tertiary = 0xFFE58A84.toColor(),
        onTertiary = 0xFF0F1215.toColor(),
        tertiaryContainer = 0xFF4F1A17.toColor(),
        onTertiaryContainer = 0xFFF6DEDB.toColor(),

        background = 0xFF0F1215.toColor(),
        onBackground = 0xFFEEF1F4.toColor(),
        surface = 0xFF0F1215.toColor(),
        onSurface = 0xFFEEF1F4.toColor(),
        surfaceVariant = 0xFF343B43.toColor(),
        onSurfaceVariant = 0xFFA3ABB3.toColor(),
        surfaceTint = 0xFFEEF1F4.toColor(),
        inverseSurface = 0xFFEEF1F4.toColor(),
        inverseOnSurface = 0xFF0F1215.toColor(),

        error = 0xFFE58A84.toColor(),
        onError = 0xFF0F1215.toColor(),
        errorContainer = 0xFF4F1A17.toColor(),
        onErrorContainer = 0xFFF6DEDB.toColor(),

        outline = 0xFF78828C.toColor(),
        outlineVariant = 0xFF343B43.toColor(),
        scrim = Color.Black,

        surfaceBright = 0xFF343B43.toColor(),
        surfaceDim = 0xFF0A0D10.toColor(),
        surfaceContainerLowest = 0xFF0A0D10.toColor(),
        surfaceContainerLow = 0xFF1A1E23.toColor(),
        surfaceContainer = 0xFF1F242A.toColor(),
        surfaceContainerHigh = 0xFF2A3037.toColor(),
        surfaceContainerHighest = 0xFF343B43.toColor(),

        primaryFixed = 0xFF27313B.toColor(),
        primaryFixedDim = 0xFF0F1215.toColor(),
        onPrimaryFixed = 0xFFEEF1F4.toColor(),
        onPrimaryFixedVariant = 0xFF9DB6CE.toColor(),
        secondaryFixed = 0xFF2A3037.toColor(),
        secondaryFixedDim = 0xFF343B43.toColor(),
        onSecondaryFixed = 0xFFEEF1F4.toColor(),
        onSecondaryFixedVariant = 0xFFA3ABB3.toColor(),
        tertiaryFixed = 0xFF4F1A17.toColor(),
        tertiaryFixedDim = 0xFFE58A84.toColor(),
        onTertiaryFixed = 0xFFF6DEDB.toColor(),
        onTertiaryFixedVariant = 0xFFE58A84.toColor(),
    )

    /**
     * Дополнительные цвета, для которых в M3 нет слотов: светлый и тёмный варианты.
     */
    fun extraLight(): EvoExtraColors = EvoExtraColors(
        accentText = 0xFF2F4A66.toColor(),
        statusNormal = 0xFF2F6B4A.toColor(),
        statusAttention = 0xFF8A5A12.toColor(),
        statusDanger = 0xFFA5342D.toColor(),
        statusUnknown = 0xFF565E66.toColor(),
    )

    // Gives the same five roles for the dark theme. statusDanger 0xFFE58A84 equals the dark error
    // and statusUnknown 0xFFA3ABB3 equals the dark secondary, just as extraLight matches
    // 0xFFA5342D and 0xFF565E66, so edit each pair together.
    fun extraDark(): EvoExtraColors = EvoExtraColors(
        accentText = 0xFF9DB6CE.toColor(),
        statusNormal = 0xFF7FC09A.toColor(),
        statusAttention = 0xFFD4A95E.toColor(),
        statusDanger = 0xFFE58A84.toColor(),
        statusUnknown = 0xFFA3ABB3.toColor(),
    )
}

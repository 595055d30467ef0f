package com.dalvitro.evorag.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Slots with no Material 3 counterpart; EvoColors fills all five for each theme.
 */
data class EvoExtraColors(
    /** Цвет акцентного текста. */
    val accentText: Color,
    /** Индикатор нормального состояния. */
    val statusNormal: Color,
    /** Индикатор «внимание». */
    val statusAttention: Color,
    /** Индикатор «опасно». */
    val statusDanger: Color,
    /** Индикатор «нет данных». */
    val statusUnknown: Color,
)

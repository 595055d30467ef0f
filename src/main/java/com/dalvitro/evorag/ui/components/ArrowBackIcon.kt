/*
 * Draws the shared back-arrow icon for top bars, taking the vector from EvoIcons and its
 * accessibility description from a string resource.
 */
package com.dalvitro.evorag.ui.components

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalvitro.evorag.R
import com.dalvitro.evorag.ui.icons.EvoIcons

/**
 * Иконка «назад» для верхних баров.
 */
@Composable
fun ArrowBackIcon() {
    Icon(
        imageVector = EvoIcons.arrowBack,
        contentDescription = stringResource(R.string.common_settings_back),
    )
}

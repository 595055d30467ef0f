package com.dalvitro.evorag.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * The app's top bar: a one-line title, a back button only when [onBack] is given, and
 * optional trailing [actions].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EvoTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(
        title = { Text(text = title, maxLines = 1) },
        navigationIcon = {
            // Without a back action the slot stays empty, so the title starts at the edge.
            if (onBack != null) {
                IconButton(onClick = onBack) { ArrowBackIcon() }
            }
        },
        actions = actions,
    )
}

/*
 * Shows a full-width connection strip built from a ConnectionUi, and shows nothing while its
 * status is null. The offline state uses error-container colours and every other state uses
 * secondary-container colours. The strip holds a localized status label, followed by the queued
 * count and a cancel button when queued is positive. The surface is a polite live region, so
 * accessibility services announce changes to its text without interrupting.
 */
package com.dalvitro.evorag.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.dalvitro.evorag.R
import com.dalvitro.evorag.net.ConnectionStatus
import com.dalvitro.evorag.net.ConnectionUi
import com.dalvitro.evorag.ui.theme.EvoSpacing

/**
 * Maps each status to its string resource. Because this when is an expression over the enum, any
 * new ConnectionStatus value must be mapped here before the code compiles.
 */
private fun ConnectionStatus.textRes(): Int = when (this) {
    ConnectionStatus.CONNECTING -> R.string.common_connection_status_connecting
    ConnectionStatus.RECONNECTING -> R.string.common_connection_status_reconnecting
    ConnectionStatus.OFFLINE -> R.string.common_connection_status_offline
    ConnectionStatus.CONNECTED -> R.string.common_connection_status_connected
}

/**
 * Indicateur de connexion et de file d'attente d'envoi. N'affiche rien tant
 * que le statut est inconnu.
 */
@Composable
fun ConnectionBar(connection: ConnectionUi, onCancelQueued: () -> Unit, modifier: Modifier = Modifier) {
    // Returning early from the composable means it emits no UI until a status exists.
    val status = connection.status ?: return
    val scheme = MaterialTheme.colorScheme
    val offline = status == ConnectionStatus.OFFLINE
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = if (offline) scheme.errorContainer else scheme.secondaryContainer,
        contentColor = if (offline) scheme.onErrorContainer else scheme.onSecondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = EvoSpacing.l, vertical = EvoSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With queued = 3, the label becomes the status text, then " · ", then
            // rag_connection_queued formatted with 3. With zero or less, only the status text is
            // shown.
            val queuedPart = if (connection.queued > 0) {
                " · " + stringResource(R.string.rag_connection_queued, connection.queued)
            } else {
                ""
            }
            // weight(1f) lets the label fill the free width, which pushes the cancel button to the
            // end of the row.
            Text(
                text = stringResource(status.textRes()) + queuedPart,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            if (connection.queued > 0) {
                // Uses the same queued > 0 test as the label suffix, and the minimum height keeps
                // an accessible touch target.
                TextButton(
                    onClick = onCancelQueued,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                ) { Text(stringResource(R.string.rag_connection_cancel)) }
            }
        }
    }
}

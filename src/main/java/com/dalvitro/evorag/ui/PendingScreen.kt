/*
 * Shows the waiting screen for an account that is not yet active, with a recheck action and a
 * logout action. The caller owns AccountState and both callbacks, and the screen only reads
 * rechecking and note. The caller must flip rechecking for the buttons to lock and the label to
 * change.
 */
package com.dalvitro.evorag.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitro.evorag.R
import com.dalvitro.evorag.access.AccountState
import com.dalvitro.evorag.text.asString
import com.dalvitro.evorag.ui.components.EmptyState
import com.dalvitro.evorag.ui.components.StatusLine
import com.dalvitro.evorag.ui.icons.EvoIcons
import com.dalvitro.evorag.ui.theme.EvoSpacing

@Composable
fun PendingScreen(
    account: AccountState,
    onRecheck: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The weighted EmptyState below takes all leftover height, which pushes any status line to the
    // bottom edge.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both buttons share enabled = !rechecking, so neither callback can fire again until the
        // caller clears that flag.
        EmptyState(
            icon = EvoIcons.hourglassEmpty,
            title = stringResource(R.string.rag_pending_title),
            description = stringResource(R.string.rag_pending_description),
            modifier = Modifier.weight(1f),
            actions = {
                Button(
                    onClick = onRecheck,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                    enabled = !account.rechecking,
                ) {
                    // The icon is only decoration, so it has no content description, and the text
                    // beside it carries the meaning.
                    Icon(EvoIcons.refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                    // While rechecking is true the label switches to the checking string, which
                    // matches the disabled button.
                    Text(
                        text = stringResource(
                            if (account.rechecking) R.string.rag_pending_checking else R.string.rag_pending_recheck,
                        ),
                        modifier = Modifier.padding(start = EvoSpacing.s),
                    )
                }
                OutlinedButton(
                    onClick = onLogout,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                    enabled = !account.rechecking,
                ) {
                    Text(text = stringResource(R.string.common_account_logout))
                }
            },
        )
        // A null note draws nothing, and the column then holds only the empty state.
        account.note?.let { note ->
            StatusLine(message = note.asString())
        }
    }
}

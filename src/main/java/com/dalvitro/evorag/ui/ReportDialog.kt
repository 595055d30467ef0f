/*
 * Renders the report form from a ReportState snapshot and passes every user action to
 * ReportActions callbacks, remembering only the image picker launcher and the scroll position
 * itself. The phase sets the layout: during SENDING, editing, dismissal and cancel are disabled
 * and a spinner shows; once SENT, the inputs lock, cancel disappears and the main button closes
 * instead of sending. Picked image URIs go to actions.onPick only when the list is non-empty, as
 * it is empty when the user cancels the picker. The attachment list, notices and send result then
 * come back through the next state.
 */
package com.dalvitro.evorag.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitro.evorag.R
import com.dalvitro.evorag.report.AttachCopy
import com.dalvitro.evorag.report.ReportAttach
import com.dalvitro.evorag.report.ReportCopy
import com.dalvitro.evorag.report.ReportKind
import com.dalvitro.evorag.report.ReportPhase
import com.dalvitro.evorag.report.ReportState
import com.dalvitro.evorag.text.asString
import com.dalvitro.evorag.ui.theme.EvoSpacing
import com.dalvitro.evorag.ui.theme.EvoThemeExtras

/**
 * Rapportdialog: bug/förslag-formulär med auto-diagnostik, fritext och bildbilagor.
 */
@Composable
fun ReportDialog(state: ReportState, actions: ReportActions) {
    // Both flags are worked out again on each recomposition; any other phase leaves both false, so
    // the form stays fully editable.
    val sending = state.phase == ReportPhase.SENDING
    val sent = state.phase == ReportPhase.SENT

    // Bildväljare — systemets bildväljare, max 3 bilder.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = ReportAttach.MAX_IMAGES),
    ) { uris -> if (uris.isNotEmpty()) actions.onPick(uris) }

    // Outside taps and back presses are ignored while sending, so the dialog cannot close during
    // an upload. The text slot scrolls vertically, so a long message or image list cannot push the
    // buttons out of reach.
    AlertDialog(
        onDismissRequest = { if (!sending) actions.onClose() },
        title = { Text(stringResource(R.string.common_support_form_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(EvoSpacing.s),
            ) {
                // One selectable row is built for each ReportKind entry, and state.kind == kind
                // marks the single chosen one.
                ReportKind.entries.forEach { kind ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = EvoSpacing.minTouchTarget)
                            .selectable(
                                selected = state.kind == kind,
                                enabled = !sending && !sent,
                                onClick = { actions.onKind(kind) },
                                role = Role.RadioButton,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the surrounding selectable Row is the only click
                        // target and the pair reads as one radio control; both use the same
                        // enabled rule.
                        RadioButton(selected = state.kind == kind, onClick = null, enabled = !sending && !sent)
                        // Any kind other than BUG gets the suggestion label.
                        Text(
                            stringResource(
                                if (kind == ReportKind.BUG) R.string.common_support_form_kind_bug
                                else R.string.common_support_form_kind_suggestion,
                            ),
                            modifier = Modifier.padding(start = EvoSpacing.s),
                        )
                    }
                }
                // Each keystroke goes straight to actions.onBody, and the field shows only
                // state.body, so typed text appears only after the caller updates the state.
                // minLines keeps a four-line box even when the field is empty.
                OutlinedTextField(
                    value = state.body,
                    onValueChange = actions.onBody,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.common_support_form_message)) },
                    placeholder = { Text(stringResource(R.string.common_support_form_message_hint)) },
                    enabled = !sending && !sent,
                    minLines = 4,
                )
                // Bildbilagor.
                TextButton(
                    onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                    enabled = state.canAttach,
                ) { Text(stringResource(R.string.common_support_form_attach)) }
                // index is the image's position in state.images for this composition, and
                // onRemoveImage receives it; for example, removing the second of three images
                // passes 1.
                state.images.forEachIndexed { index, image ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = EvoSpacing.minTouchTarget),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // weight(1f) lets the name take the space left beside the remove button,
                        // and a long name is cut with an ellipsis on one line.
                        Text(
                            image.name,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // The label is resolved here because the semantics block below is not
                        // composable and cannot call stringResource. It includes the file name, so
                        // screen readers can tell the remove buttons apart.
                        val label = stringResource(R.string.rag_report_screenshot_remove, image.name)
                        TextButton(
                            onClick = { actions.onRemoveImage(index) },
                            enabled = !sending && !sent,
                            modifier = Modifier
                                .heightIn(min = EvoSpacing.minTouchTarget)
                                .semantics { contentDescription = label },
                        ) { Text("✕") }
                    }
                }
                // This line appears only when the state holds an attachment notice, and it uses
                // the error colour.
                state.notice?.let { notice ->
                    Text(
                        AttachCopy.of(notice).asString(),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Diagnostik som bifogas automatiskt.
                Text(
                    stringResource(R.string.common_support_form_auto_info),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The spinner row exists only in the SENDING phase.
                if (sending) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(EvoSpacing.s)) {
                        CircularProgressIndicator(strokeWidth = 2.dp)
                        Text(stringResource(R.string.rag_report_sending), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The same result slot serves success and failure: in SENT it uses the theme's
                // normal status colour, and in any other phase the error colour.
                state.result?.let { result ->
                    Text(
                        ReportCopy.of(result).asString(),
                        color = if (sent) EvoThemeExtras.colors.statusNormal else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            if (sent) {
                // After sending, the main action becomes a confirm button that closes the dialog.
                Button(
                    onClick = actions.onClose,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                ) { Text(stringResource(R.string.common_dialog_confirm)) }
            } else {
                // Whether sending is allowed is left entirely to state.canSend.
                Button(
                    onClick = actions.onSend,
                    enabled = state.canSend,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                ) { Text(stringResource(R.string.common_support_form_send)) }
            }
        },
        dismissButton = {
            if (!sent) {
                // Hidden once sent and disabled while sending, which matches the onDismissRequest
                // guard.
                TextButton(
                    onClick = actions.onClose,
                    enabled = !sending,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                ) { Text(stringResource(R.string.common_dialog_cancel)) }
            }
        },
    )
}

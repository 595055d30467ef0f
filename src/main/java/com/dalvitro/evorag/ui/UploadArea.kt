/*
 * Renders a card that displays an UploadState and sends user actions back through two callbacks:
 * onPickFile asks the caller to choose a file, and onUpload receives the typed title. The only
 * state held here is the title text. Everything else comes from the state object passed in: the
 * picked file name, the phase, the progress, whether upload is allowed, and the result message.
 * While the phase is UPLOADING, the file picker and the title field are disabled, a progress bar
 * and percentage text appear, and the submit label changes.
 */
package com.dalvitro.evorag.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.dalvitro.evorag.R
import com.dalvitro.evorag.search.UploadPhase
import com.dalvitro.evorag.search.UploadState
import com.dalvitro.evorag.text.asString
import com.dalvitro.evorag.ui.icons.EvoIcons
import com.dalvitro.evorag.ui.theme.EvoSpacing
import com.dalvitro.evorag.ui.theme.EvoThemeExtras

/**
 * Upload area: pick a local file, optionally set a title, upload with progress. The
 * success/error summary is shown with an icon and text, not by colour alone.
 */
@Composable
fun UploadArea(
    upload: UploadState,
    onPickFile: () -> Unit,
    onUpload: (String) -> Unit,
) {
    // The title starts empty and is kept with rememberSaveable, so it survives recreation. It is
    // passed to onUpload exactly as typed, so an untouched field sends an empty string.
    var title by rememberSaveable { mutableStateOf("") }
    // This is worked out again on each recomposition. It controls the disabled inputs, the
    // progress block and the button label.
    val uploading = upload.phase == UploadPhase.UPLOADING
    val extra = EvoThemeExtras.colors

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(EvoSpacing.m),
            verticalArrangement = Arrangement.spacedBy(EvoSpacing.s),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(EvoSpacing.s),
            ) {
                Icon(
                    EvoIcons.uploadFile,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                Text(
                    text = stringResource(R.string.rag_upload_title),
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            // While uploading, this button is disabled, so a new file cannot be picked mid-upload.
            OutlinedButton(
                onClick = onPickFile,
                enabled = !uploading,
                modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
            ) {
                Icon(EvoIcons.uploadFile, contentDescription = null, modifier = Modifier.size(EvoSpacing.m))
                Spacer(modifier = Modifier.width(EvoSpacing.xs))
                Text(text = stringResource(R.string.rag_upload_pick))
            }

            // When pickedName is null, the rag_upload_none string is shown instead.
            Text(
                text = upload.pickedName ?: stringResource(R.string.rag_upload_none),
                style = MaterialTheme.typography.bodyMedium,
            )

            // The field is also disabled during upload, so the title sent with onUpload cannot
            // change while it runs.
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text(text = stringResource(R.string.rag_upload_title_hint)) },
                singleLine = true,
                enabled = !uploading,
                modifier = Modifier.fillMaxWidth(),
            )

            if (uploading) {
                // A single string built from upload.percent is used twice: as the accessibility
                // state description of the bar and as the visible label. The bar itself reads
                // upload.progress, which is a separate field.
                val progressDesc = stringResource(R.string.rag_upload_progress, upload.percent)
                LinearProgressIndicator(
                    progress = { upload.progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { stateDescription = progressDesc },
                )
                Text(text = progressDesc, style = MaterialTheme.typography.labelMedium)
            }

            // Whether the button is enabled comes only from upload.canUpload; it does not check
            // uploading. Tapping it sends the current title.
            Button(
                onClick = { onUpload(title) },
                enabled = upload.canUpload,
                modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
            ) {
                Text(text = stringResource(if (uploading) R.string.rag_upload_uploading else R.string.rag_upload_submit))
            }

            // The row appears only when a message is present. The FAILED phase gets the error
            // colour and error icon. Every other phase, including a message shown during upload,
            // gets statusNormal with the check icon.
            upload.message?.let { message ->
                val isError = upload.phase == UploadPhase.FAILED
                val tint = if (isError) MaterialTheme.colorScheme.error else extra.statusNormal
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(EvoSpacing.s)) {
                    // The icon has a null contentDescription because the text beside it carries
                    // the meaning.
                    Icon(
                        imageVector = if (isError) EvoIcons.error else EvoIcons.checkCircle,
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier.size(20.dp),
                    )
                    Text(text = message.asString(), color = tint, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
